/*
 * Abstract base for screens that show a pull-to-refresh list of publish items, with optional ads
 * placed between them. Subclasses supply the data source, a Handler, the title, an empty view and
 * an update callback, and onCreate rejects a null source or handler. loadItems queries pages of
 * ten on a background thread, using the id of the last listed PublishInfo as the cursor, and
 * merges each page into the shared items list on the UI thread. Reaching the end of the list or
 * pulling up loads the next page, and updateRefreshMode turns pull-up on or off based on
 * listProxy.hasJoined. Subclasses pass publish events back through updatePublish, onPublishFailed,
 * removeItem, sharePublish and onShareFailed, which find entries by uuid or id.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltenor.lib.DamNative;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.listitemview.ActivityListItemView;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivityListActivity extends WZActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, ActivityListItemView.ErrorActionListener {

    private static final String TAG = BaseActivityListActivity.class
            .getSimpleName();

    protected PullToRefreshListView refreshListView;
    protected ListView listView;

    /**
     * Mixed list of PublishInfo entries and ad content objects; the adapter renders both, and the
     * positions used below count both kinds.
     */
    protected List<Object> items;
    protected HeaderItemAdapter adapter;

    protected PublishInfoSource listProxy;

    /**
     * Supplied by the subclass; besides the subclass's own use, it runs the delayed refresh-mode
     * updates.
     */
    protected Handler publishHandler;

    /**
     * Stays null unless a subclass calls initAd, and in that case no ads are inserted.
     */
    private DamNative adManager;

    /**
     * The first page is loaded on the first onResume, not in onCreate.
     */
    protected boolean isFirstResume = true;

    private UMSocialService socialService;

    /**
     * Rebuilt in every onResume and cleared in onPause, so sharePublish shows a dialog only while
     * the screen is resumed.
     */
    private ShareHelper shareController = null;

    /**
     * Blocks further scroll-triggered loads while one is running; it is reset on the UI thread
     * after each loadItems pass.
     */
    private boolean isLoadingMore = false;

    protected abstract PublishInfoSource createProxy();

    protected abstract Handler createHandler();

    protected abstract String getListTitle();

    protected abstract View createEmptyView();

    protected abstract void onPublishUpdated(PublishInfo publishInfo);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is required before any view is built; a null handler aborts creation.
        publishHandler = createHandler();
        if (publishHandler == null) {
            throw new NullPointerException("Publish Handler is null");
        }

        setContentView(R.layout.activity_activity_list);

        // initList must run first because initViews attaches the adapter that initList creates.
        initList();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        shareController = new ShareHelper();
        socialService = shareController.getShareService(this);

        // On the first resume only: if the source reports more data, the refresh spinner is shown,
        // and then the first page is appended to the empty list without closing the spinner.
        if (isFirstResume) {
            isFirstResume = false;

            if (listProxy.hasMore()) {
                PullToRefreshHelper.startRefresh(refreshListView, this);
            }

            loadItems(false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        shareController = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected void initAd(String adId) {
        WindowManager wm = getWindowManager();
        // The ad view takes the full display width; -1 is passed as the height.
        adManager = new DamNative(this, wm.getDefaultDisplay().getWidth(), -1);
        adManager.setAdBackgroundColor(Color.rgb(235, 255, 247));
        adManager.setAdUnitID(adId);
    }

    private void initList() {
        listProxy = createProxy();
        if (listProxy == null) {
            throw new NullPointerException("List proxy is null");
        }

        items = new ArrayList<Object>();

        int topBottomMargin = getResources().getDimensionPixelSize(
                R.dimen.list_item_top_bottom_padding);

        adapter = new HeaderItemAdapter(this, items, topBottomMargin, this);
    }

    private void initViews() {
        findViewById(R.id.activity_list_back_btn).setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.activity_list_title_tv);
        titleTextView.setText(getListTitle());

        refreshListView = (PullToRefreshListView) findViewById(R.id.activity_list_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(refreshListView, this);
        RefreshLabelHelper.setPullUpLabels(refreshListView, this);
        refreshListView.setOnRefreshListener(this);
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Skips while a pull refresh or an earlier end-of-list load is running, so the
                // same page is not requested twice.
                if (refreshListView.isRefreshing() || isLoadingMore) {
                    return;
                }

                // The end is reached when the visible range touches the last row. For example,
                // with 10 rows, first visible 6 and 4 visible, 6 + 4 = 10 ≥ 10, so the next page
                // loads.
                if (totalItemCount > 0 && !items.isEmpty()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // End of list reached
                    isLoadingMore = true;
                    loadItems(false, true);
                }
            }
        });

        View emptyView = createEmptyView();
        if (emptyView != null) {
            refreshListView.setEmptyView(emptyView);
        }
    }

    /**
     * Returns the id of the last entry if it is a PublishInfo, and null for an empty list. Ads go
     * in at index 2, or index 0 for a page shorter than three, so the last entry of any page is a
     * PublishInfo.
     */
    private Long getLastItemId() {
        Long id = null;

        if (!items.isEmpty()) {
            Object lastItem = items.get(items.size() - 1);
            if (lastItem instanceof PublishInfo) {
                PublishInfo publishInfo = (PublishInfo) lastItem;

                id = Long.valueOf(publishInfo.getId());
            }
        }

        return id;
    }

    /**
     * When clear is true, loadItems fetches the first ten from the start and replaces the list;
     * otherwise it fetches the ten after the last listed id and appends them. When complete is
     * true, the refresh spinner is closed. The query runs off the UI thread, and every change to
     * items is posted back with runOnUiThread.
     */
    private void loadItems(final boolean clear, final boolean complete) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final List<PublishInfo> publishInfoList;
                if (clear) {
                    publishInfoList = listProxy.queryPublishInfos(null, 10);
                } else {
                    publishInfoList = listProxy.queryPublishInfos(
                            getLastItemId(), 10);
                }

                // An empty append result changes nothing in the list. If the source also says no
                // refresh is needed, only the pull mode is updated and the spinner closed;
                // otherwise the UI is left as it is in this pass.
                if (!clear && (publishInfoList == null || publishInfoList.isEmpty())) {
                    if (!listProxy.isRefreshNeeded(false))
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateRefreshMode();
                                if (complete)
                                {
                                    refreshListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (clear) {
                                items.clear();
                            }

                            if (publishInfoList != null && !publishInfoList.isEmpty()) {
                                List<Object> displayItemList = new ArrayList<Object>();
                                displayItemList.addAll(publishInfoList);

                                // Insert a ready ad into the new page
                                DamNative.DamNativeContentLoadResult bannerResult = (adManager != null) ? adManager
                                        .requestReadyContent() : null;
                                // An ad is placed only when one is ready with error 0. A page of
                                // 10 becomes two items, the ad, then eight items; a page of 2 gets
                                // the ad first.
                                if ((bannerResult != null) && (bannerResult.error == 0)) {
                                    if (displayItemList.size() >= 3) {
                                        displayItemList.add(2, bannerResult.content);
                                    } else {
                                        displayItemList.add(0, bannerResult.content);
                                    }
                                }

                                items.addAll(displayItemList);
                            }

                            adapter.notifyDataSetChanged();
                            updateRefreshMode();

                            if (complete) {
                                refreshListView.onRefreshComplete();
                            }
                        }
                    });
                }

                // Posted after the result runnable, so on the UI thread the flag clears only once
                // the list update above has run.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        isLoadingMore = false;
                    }
                });
            }
        }).start();
    }

    /**
     * After 100 ms, allows pull-up (BOTH) only when listProxy.hasJoined accepts the current last
     * id; otherwise only pull-down stays active.
     */
    private void updateRefreshMode() {
        publishHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (listProxy.hasJoined(getLastItemId())) {
                    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_list_back_btn:
                finish();
                break;
        }
    }

    /**
     * Forwards the activity result to the Umeng SSO handler for this request code. The share
     * service is rebuilt if onResume has not yet created it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (socialService == null) {
            socialService = new ShareHelper().getShareService(this);
        }
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        LogManager.debug(TAG, "onPullDownToRefresh");

        // Only tells the source that a refresh was asked for; no loadItems call is made from here.
        listProxy.isRefreshNeeded(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        LogManager.debug(TAG, "onPullUpToRefresh");

        loadItems(false, true);
    }

    /**
     * Always closes the spinner, but shows a message only for error 20000001 (no internet); other
     * codes are silent.
     */
    protected void onLoadFailed(Message msg) {
        refreshListView.onRefreshComplete();

        if (msg.obj instanceof Integer) {
            int errorCode = ((Integer) msg.obj).intValue();
            if (errorCode == 20000001) {
                // No internet
                ToastUtils.showToast(R.string.common_no_internet);
            }
        }

    }

    /**
     * When accountChanged is true, the list is replaced from the start; otherwise a page is
     * appended. The spinner is closed either way.
     */
    protected void refresh(boolean accountChanged) {
        loadItems(accountChanged, true);
    }

    /**
     * Replaces the first entry whose uuid matches, in place, so its position is kept. If the
     * existing entry has type 4, the subclass is first told through onPublishUpdated. Nothing
     * happens if no entry matches.
     */
    protected void updatePublish(PublishInfo addedPublish) {
        if (addedPublish == null) {
            return;
        }

        synchronized (items) {
            int position = 0;
            for (Object item : items) {
                if (item instanceof PublishInfo) {
                    PublishInfo publishItem = (PublishInfo) item;
                    if (publishItem.getUuid().equals(addedPublish.getUuid())) {
                        if (publishItem.getType() == 4) {
                            onPublishUpdated(addedPublish);
                        }
                        items.set(position, addedPublish);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }

                position += 1;
            }
        }
    }

    /**
     * The failure toast is shown only when the failed publish is in this list, matched by id; the
     * redraw lets its row show the new state.
     */
    protected void onPublishFailed(PublishInfo publish, int errorCode) {
        if (publish == null) {
            return;
        }

        synchronized (items) {
            boolean found = false;

            for (Object item : items) {
                if (item instanceof PublishInfo
                        && ((PublishInfo) item).getId() == publish.getId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return;
            }

            ToastUtils.showToast(new DefaultErrorInfo(errorCode, this)
                    .getErrorMessage(R.string.alert_publish_failed));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches by id; the loading dialog is dismissed only when the item was present.
     */
    protected void removeItem(PublishInfo publish) {
        int index = indexOfPublish(publish);
        if (index >= 0) {
            dismissLoading();

            items.remove(index);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The dialog appears only while resumed and with a non-empty tag, but the loading dialog is
     * dismissed whenever the item is listed.
     */
    protected void sharePublish(PublishInfo publishInfo, String publishTag) {
        int index = indexOfPublish(publishInfo);
        if (index >= 0) {
            dismissLoading();

            if (shareController != null && !TextUtils.isEmpty(publishTag)) {
                shareController.showShareDialog(new PublishShareObject(publishInfo,
                        AccountManager.getInstance().getCurrentUser()), this, publishTag);
            }
        }
    }

    protected void onShareFailed(PublishInfo publishInfo, int errCode) {
        int index = indexOfPublish(publishInfo);
        if (index >= 0) {
            dismissLoading();

            // Chooses between the no-internet and generic share-failed messages by current
            // connectivity, not by errCode.
            if (!NetworkUtils.isNetworkConnected(this)) {
                ToastUtils.showToast(R.string.common_no_internet);
            } else {
                ToastUtils.showToast(R.string.alert_share_failed);
            }
        }
    }

    /**
     * Returns the position in items by id, counting ad entries too, or -1 when publish is null or
     * absent.
     */
    private int indexOfPublish(PublishInfo publish) {
        int index = -1;

        if (publish == null) {
            return index;
        }

        int i = -1;
        for (Object item : items) {
            i += 1;

            if (item instanceof PublishInfo) {
                PublishInfo publishItem = (PublishInfo) item;

                if (publishItem.getId() == publish.getId()) {
                    index = i;

                    break;
                }
            }
        }

        return index;
    }

    @Override
    public void onDelete(int which, PublishInfo activity) {
        // 删除
        PublishManager.getInstance().deleteActivity(activity);
    }

    @Override
    public void onResend(int which, PublishInfo activity) {
        // 重新提交
        PublishManager.getInstance().createPublish(activity);
    }

}
