/*
 * Base screen for a pull-to-refresh list of vote publishes; subclasses supply the list source, the
 * handler, the title text and the empty view. Pages of ten publishes are read from the
 * VoteListSource on a background thread and appended on the UI thread. When the source has none at
 * hand, it is asked to reload instead. Row actions such as voting, liking, sharing, deleting and
 * resending are passed to the PublishManager or CommentManager. Protected methods such as
 * refreshPublishes, replacePublish and onVoteFailed then update the list, the loading dialog and
 * toasts for a given publish.
 */
package com.sysato.me.ui.activity.vote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.account.AccountManager;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.adapter.VoteListAdapter;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.listitemview.VoteListItemView;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.model.vo.WZVoteOption;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseVoteListActivity extends WZActivity implements View.OnClickListener,
                                                                         PullToRefreshBase.OnRefreshListener2<ListView>, VoteListItemView.PublishActionListener {

    private static final String logTag = BaseVoteListActivity.class.getSimpleName();

    /**
     * Created in onResume and dropped in onPause, and sharePublish checks it for null. So the
     * share dialog opens only while the screen is resumed.
     */
    private ShareHelper shareHelper = null;
    /**
     * onActivityResult runs before onResume, so it rebuilds this service when it is still missing.
     */
    private UMSocialService socialService;
    /**
     * Supplied by createHandler and used here only to post the delayed refresh-mode check.
     */
    protected Handler publishHandler;
    protected VoteListSource listProxy;
    /**
     * The same list object the adapter holds. Loads change it on the UI thread, each time followed
     * by notifyDataSetChanged.
     */
    protected List<PublishInfo> publishes;
    protected VoteListAdapter adapter;
    protected PullToRefreshListView listView;
    protected ListView refreshableListView;
    private PhotoPreviewHelper imagePreviewHelper;
    protected boolean needsInitialLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later step depends on the subclass hooks, so a null handler fails here at once
        // rather than later.
        this.publishHandler = this.createHandler();
        if (this.publishHandler == null) {
            throw new NullPointerException("Publish Handler is null");
        }

        this.imagePreviewHelper = new PhotoPreviewHelper(this);

        // The layout must be set before initViews looks up its views. initListProxy runs first
        // because initViews attaches the adapter it creates.
        this.setContentView(R.layout.activity_vote_list);

        this.initListProxy();
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.needsInitialLoad) {
            this.needsInitialLoad = false;

            // The indicator is started only when the source reports more. The first read passes
            // complete as false, so it does not end the indicator itself.
            if (this.listProxy.hasMore()) {
                PullToRefreshHelper.startRefresh(this.listView, this);
            }

            this.loadPublishes(false, false);
        }

        // A new share helper and service are made on every resume, to pair with onPause dropping
        // the helper.
        shareHelper = new ShareHelper();
        this.socialService = shareHelper.getShareService(this);
        // Rows are redrawn from the current list each time the screen returns.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        shareHelper = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the view tracker's observer, pairing with its registration in initListProxy.
        this.adapter.unregisterDataSetObserver(this.adapter.viewTracker.dataSetObserver);
    }

    private void initListProxy() {
        this.listProxy = this.createListProxy();
        if (this.listProxy == null) {
            throw new NullPointerException("List proxy is null");
        }

        this.publishes = new ArrayList<PublishInfo>();

        this.adapter = new VoteListAdapter(this, this.publishes, this);
        this.adapter.registerDataSetObserver(this.adapter.viewTracker.dataSetObserver);
    }

    private void initViews() {
        this.findViewById(R.id.vote_list_back_btn).setOnClickListener(this);

        TextView titleView = (TextView) this.findViewById(R.id.vote_list_title_tv);
        // The text that the subclass's clearLoadingState returns becomes the screen title.
        titleView.setText(this.clearLoadingState());

        this.listView = (PullToRefreshListView) this.findViewById(R.id.start_vote_pull_refresh_list);

        RefreshLabelHelper.setPullDownLabels(this.listView, this);
        RefreshLabelHelper.setPullUpLabels(this.listView, this);

        this.listView.setOnRefreshListener(this);
        this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        this.refreshableListView = this.listView.getRefreshableView();
        this.refreshableListView.setAdapter(this.adapter);
        this.refreshableListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        // Image loading pauses while the list scrolls or flings, and scroll events are also passed
        // on to the adapter's view tracker.
        this.refreshableListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true,
                this.adapter.viewTracker));

        View emptyView = this.createEmptyView();

        // A subclass may return null, which leaves the list without an empty view.
        if (emptyView != null) {
            this.listView.setEmptyView(emptyView);
        }
    }

    /**
     * Paging cursor: the id of the last shown publish, or null when the list is empty. A refresh
     * also passes null.
     */
    private Long getLastPublishId() {
        return this.publishes.isEmpty() ? null : this.publishes.get(this.publishes.size() - 1).getId();
    }

    /**
     * Reads up to 10 publishes on a new thread, either from the start on a refresh or after the
     * last shown one otherwise. complete decides whether this read ends the indicator.
     */
    private void loadPublishes(final boolean refresh, final boolean complete) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final List<PublishInfo> loadPublishes = BaseVoteListActivity.this.listProxy.loadVotes(
                        refresh ? null : BaseVoteListActivity.this.getLastPublishId(), 10);

                // A refresh always posts to the UI, so the old list is cleared even on an empty
                // result. A paging read posts only when it got publishes.
                if (refresh || (loadPublishes != null && !loadPublishes.isEmpty())) {

                    BaseVoteListActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (refresh) {
                                BaseVoteListActivity.this.publishes.clear();
                            }

                            if (loadPublishes != null && !loadPublishes.isEmpty()) {
                                BaseVoteListActivity.this.publishes.addAll(loadPublishes);
                            }

                            BaseVoteListActivity.this.adapter.notifyDataSetChanged();
                            BaseVoteListActivity.this.updateRefreshMode();

                            if (complete) {
                                BaseVoteListActivity.this.listView.onRefreshComplete();
                            }
                        }
                    });
                } else {

                    // nothing more at hand: ask the source to load more, else just end the refresh
                    if (!BaseVoteListActivity.this.listProxy.reloadVotes(refresh)) {

                        // When the source starts no reload, the indicator is ended here. Otherwise
                        // this read ends without touching it.
                        BaseVoteListActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                BaseVoteListActivity.this.updateRefreshMode();

                                if (complete) {
                                    BaseVoteListActivity.this.listView.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        });

        thread.start();
    }

    private void updateRefreshMode() {

        // After 100 ms, pull-up is offered only if the source has publishes after the last one
        // shown. Otherwise only pull-down is offered.
        this.publishHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (BaseVoteListActivity.this.listProxy.hasMoreAfter(BaseVoteListActivity.this.getLastPublishId())) {
                    BaseVoteListActivity.this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    BaseVoteListActivity.this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.vote_list_back_btn:
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        LogManager.debug(logTag, "onPullDownToRefresh");
        // Pull-down only asks the source to reload from the start. A later refreshPublishes(true)
        // call clears and refills the list.
        this.listProxy.reloadVotes(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        LogManager.debug(logTag, "onPullUpToRefresh");
        this.loadPublishes(false, true);
    }

    /**
     * Ends the indicator for any load error. Only the no-network code, carried as an Integer in
     * msg.obj, gets a toast.
     */
    protected void handleLoadError(Message msg) {
        this.listView.onRefreshComplete();

        if (msg.obj instanceof Integer) {
            // error code for a missing network connection
            if (((Integer) msg.obj).intValue() == 20000001) {
                ToastUtils.showToast(R.string.common_no_internet);
            }
        }
    }

    /**
     * Reads again and ends the indicator. The refresh flag chooses between replacing the list and
     * appending to it.
     */
    protected void refreshPublishes(boolean refresh) {
        this.loadPublishes(refresh, true);
    }

    /**
     * Replaces the first publish whose uuid equals the given one, holding a lock on the list.
     * Unlike the helpers below, it matches by uuid rather than through indexOfPublish.
     */
    protected void updatePublishByUuid(PublishInfo info) {
        if (info != null) {

            synchronized (this.publishes) {
                int index = 0;

                for (PublishInfo p : this.publishes) {

                    if (p.getUuid().equals(info.getUuid())) {
                        this.publishes.set(index, info);
                        this.adapter.notifyDataSetChanged();
                        break;
                    }

                    index++;
                }
            }
        }
    }

    protected void onPublishFailed(PublishInfo info, int errorCode) {

        if (this.indexOfPublish(info) >= 0) {
            // The toast text is built by DefaultErrorInfo from the error code and the
            // alert_publish_failed string. Publishes no longer listed get no toast.
            ToastUtils.showToast(new DefaultErrorInfo(errorCode, this).getErrorMessage(R.string.alert_publish_failed));

            this.adapter.notifyDataSetChanged();
        }
    }

    protected void removePublish(PublishInfo info) {
        int index = this.indexOfPublish(info);

        if (index >= 0) {
            // The loading dialog is dismissed only when the publish is found in the list.
            this.dismissLoading();

            this.publishes.remove(index);
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void onDeleteFailed(PublishInfo info, int errorCode) {
        if (this.indexOfPublish(info) >= 0) {
            this.dismissLoading();
            ToastUtils.showToast(R.string.alert_delete_publish_failed);
        }
    }

    protected void replacePublish(PublishInfo info) {
        int index = this.indexOfPublish(info);

        if (index >= 0) {
            this.publishes.set(index, info);
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void onPublishUpdated(PublishInfo info) {
        if (this.indexOfPublish(info) >= 0) {
            this.dismissLoading();
            this.adapter.notifyDataSetChanged();
        }
    }

    protected void onVoteFailed(PublishInfo publishInfo, int errorCode) {
        if (this.indexOfPublish(publishInfo) >= 0) {
            this.dismissLoading();
            // Code 1000004 gets the one-vote alert, and any other code goes through
            // DefaultErrorInfo.
            if (errorCode == 1000004) {
                ToastUtils.showToast(this.getString(R.string.alert_vote_only_one));
            } else {
                ToastUtils.showToast(new DefaultErrorInfo(errorCode, this).getErrorMessage(R.string.alert_vote_failed));
            }
        }
    }

    @Override
    public void onPublishClick(int position, PublishInfo info) {
        this.openPublishDetail(info);
    }

    /**
     * Linear search by id that returns -1 for null or absent input. For example, with ids 5, 8 and
     * 9 and a target of 8, i is 2 at the match, so 1 is returned.
     */
    private int indexOfPublish(PublishInfo info) {
        int index = -1;

        if (info != null) {
            int i = 0;

            for (PublishInfo p : this.publishes) {
                i++;

                if (p.getId() == info.getId()) {
                    index = i - 1;
                    break;
                }
            }
        }

        return index;
    }

    protected void sharePublish(PublishInfo publishInfo, String url) {
        // Once the publish is found, the loading dialog is dismissed. The share dialog then opens
        // only if the helper exists and the URL is non-empty.
        if (this.indexOfPublish(publishInfo) >= 0) {
            this.dismissLoading();

            if (shareHelper != null && !TextUtils.isEmpty(url)) {
                shareHelper.showShareDialog(new PublishShareObject(publishInfo,
                        AccountManager.getInstance().getCurrentUser()), this, url);
            }
        }
    }

    protected void onShareFailed(PublishInfo publishInfo, int errorCode) {
        if (this.indexOfPublish(publishInfo) >= 0) {
            this.dismissLoading();

            // A lost connection gets the no-internet message instead of the generic share failure.
            if (!NetworkUtils.isNetworkConnected(this)) {
                ToastUtils.showToast(R.string.common_no_internet);
            } else {
                ToastUtils.showToast(R.string.alert_share_failed);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO results are passed back to the share service, so a sign-in started for sharing can
        // finish.
        if (this.socialService == null) {
            this.socialService = new ShareHelper().getShareService(this);
        }
        // Only request codes that have a registered SSO handler are passed on.
        UMSsoHandler handler = this.socialService.getConfig().getSsoHandler(requestCode);
        if (handler != null) {
            handler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onImageClick(int position, PublishInfo info, int imagePosition) {
        this.imagePreviewHelper.previewPhotos(info.getImages(), imagePosition);
    }

    @Override
    public void onLikeClick(VoteListItemView view, int position, PublishInfo info) {
        CommentManager.getInstance().likePublish(!info.isLiked(), info);
    }

    @Override
    public void onCommentClick(VoteListItemView view, int position, PublishInfo info) {
        this.openPublishDetail(info);
    }

    @Override
    public void onActionClick(PublishInfo publishInfo, ArrayList<WZVoteOption> votedOptions) {
        // The chosen option ids are stored on the publish before it is handed to sendVote.
        this.showLoading();
        this.saveVotedOptions(publishInfo, votedOptions);
        PublishManager.getInstance().sendVote(publishInfo, votedOptions);
    }

    @Override
    public void onDeleteClick(int position, PublishInfo info) {
        PublishManager.getInstance().deleteActivity(info);
    }

    @Override
    public void onResendClick(int position, PublishInfo info) {
        PublishManager.getInstance().createPublish(info);
    }

    @Override
    public void onShareClick(VoteListItemView view, int position, PublishInfo info) {
        // Only the URL is requested here. The loading dialog shown now is dismissed by
        // sharePublish or onShareFailed for this publish.
        this.showLoading();
        PublishManager.getInstance().getShareUrl(info);
    }

    /**
     * A null or empty selection leaves the publish's stored option ids unchanged.
     */
    private void saveVotedOptions(PublishInfo publishInfo, ArrayList<WZVoteOption> votedOptions) {
        if (votedOptions != null && !votedOptions.isEmpty()) {
            ArrayList<Long> votedOptionIds = new ArrayList<Long>();

            for (WZVoteOption option : votedOptions) {
                votedOptionIds.add(option.getId());
            }

            publishInfo.setVotedOptionsIds(votedOptionIds);
        }
    }

    /**
     * Shared by row taps and comment taps.
     */
    private void openPublishDetail(PublishInfo publishInfo) {
        // status 1: the publish is still being sent
        if (publishInfo.getStatus() == 1) {
            ToastUtils.showToast(R.string.alert_publish_sending);
        } else {
            Intent intent = new Intent(this, PublishDetailActivity.class);
            intent.putExtra("publish_info", publishInfo);
            this.startActivity(intent);
        }
    }

    /**
     * createListProxy and createHandler must not return null, since onCreate throws if they do.
     */
    protected abstract VoteListSource createListProxy();

    protected abstract Handler createHandler();

    protected abstract String clearLoadingState();

    /**
     * May return null, in which case no empty view is set.
     */
    protected abstract View createEmptyView();
}
