/*
 * Shows the discover feed of votes by supplying a DiscoverVoteListSource, a publish handler, a
 * label and an empty view to BaseVoteListActivity. Two handlers receive events from shared manager
 * instances. publishHandler gets publish, vote, share and list-load messages from PublishManager,
 * and interactionHandler gets like results from CommentManager. Both are registered in onCreate
 * and removed in onDestroy, so they only receive events while the activity exists. Each message is
 * routed to an inherited method such as refreshPublishes, removePublish or onVoteFailed, which
 * updates the shared publishes list and adapter.
 */
package com.sysato.me.ui.activity.vote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.comment.CommentManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.List;

public class DiscoverVoteListActivity extends BaseVoteListActivity {
    
    private static final String TAG = DiscoverVoteListActivity.class.getSimpleName();
    
    /**
     * Holds the PublishManager instance that feeds the list and delivers to publishHandler;
     * publishManager below holds the CommentManager.
     */
    private PublishManager voteManager;
    private CommentManager publishManager;
    
    /**
     * Created during construction on the main thread, so its messages run there and may touch the
     * list and views directly. Payloads of an unexpected type are skipped by the instanceof
     * checks, except in the list-loaded case.
     */
    private Handler publishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // publish created
                case 300006:
                    if (msg.obj instanceof PublishInfo) {
                        updatePublishByUuid((PublishInfo) msg.obj);
                    }
                    break;

                // publish creation failed
                case 300007:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        int errorCode = bundle.getInt("publish_error");
                        // The publish is read with get and cast; a missing key yields null, and a
                        // missing error code yields 0, both passed on to onPublishFailed.
                        PublishInfo publish = (PublishInfo) bundle.get("publish");
                        onPublishFailed(publish, errorCode);
                    }
                    break;

                // publish deleted
                case 300008:
                    if (msg.obj instanceof PublishInfo) {
                        removePublish((PublishInfo) msg.obj);
                    }
                    break;

                // publish deletion failed
                case 300009:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publish = 
                            (PublishInfo) bundle.getSerializable("publish");
                        int errorCode = bundle.getInt("publish_error");
                        onDeleteFailed(publish, errorCode);
                    }
                    break;

                // discover vote list loaded
                case 300068:
                    LogManager.debug(TAG, "GET_DISCOVER_VOTE_LIST_SUCCESS");
                    // msg.obj must be a Boolean here; it is unboxed and handed to
                    // refreshPublishes, and after that the manager's vote count is set back to
                    // zero.
                    refreshPublishes(((Boolean) msg.obj).booleanValue());
                    voteManager.setVoteCount(0);
                    break;

                // discover vote list load failed
                case 300069:
                    handleLoadError(msg);
                    break;

                // A PublishInfo delivered with this code takes the place of its entry through
                // replacePublish; any other payload is skipped.
                case 300012:
                    if (msg.obj instanceof PublishInfo) {
                        replacePublish((PublishInfo) msg.obj);
                    }
                    break;

                // vote submitted
                case 300026:
                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo info = (PublishInfo) msg.obj;
                        // The count is raised on the message's own object before it reaches
                        // onPublishUpdated, so every holder of that instance sees the change; a
                        // publish showing 4 votes now shows 5.
                        info.setVotedCount(info.getVotedCount() + 1);
                        onPublishUpdated((PublishInfo) msg.obj);
                    }
                    break;

                // vote failed
                case 300027:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publish = 
                            (PublishInfo) bundle.getSerializable("publish");
                        int errorCode = bundle.getInt("publish_error");
                        onVoteFailed(publish, errorCode);
                    }
                    break;

                // share url received
                case 300028:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publish = 
                            (PublishInfo) bundle.getSerializable("publish");
                        String shareUrl = bundle.getString("publish_share_url");
                        sharePublish(publish, shareUrl);
                    }
                    break;

                // share failed
                case 300029:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publish =
                            (PublishInfo) bundle.getSerializable("publish");
                        int errorCode = bundle.getInt("publish_error");
                        onShareFailed(publish, errorCode);
                    }
                    break;
            }
        }
    };
    
    private Handler interactionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // like succeeded
                case 600013:
                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo publish = (PublishInfo) msg.obj;
                        // Walks the whole list instead of stopping at the first match, so every
                        // entry with the same id is replaced, and the adapter is notified once per
                        // match. Removing and then adding at index i keeps the size and order
                        // unchanged, so the loop index stays valid.
                        List<PublishInfo> items = publishes;
                        for (int i = 0; i < items.size(); i ++) {
                            if (publish.getId() == items.get(i).getId()) {
                                publishes.remove(i);
                                publishes.add(i, publish);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                    
                // like failed
                case 600014:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        // The list is redrawn for every failure code; only the two codes below
                        // also raise a toast, and others pass without a message.
                        adapter.notifyDataSetChanged();
                        int errorCode = bundle.getInt("error_code");
                        // no network connection
                        if (errorCode == 20000001) {
                            ToastUtils.showToast(getString(R.string.common_no_internet));
                        }
                        // already liked
                        if (errorCode == 1000004) {
                            ToastUtils.showToast(getString(R.string.like_only_one));
                        }
                    }
                    break;
                    
                default:
                    break;
            }
        }
    };

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both listeners are added after super.onCreate; onDestroy removes them before
        // super.onDestroy, so the managers stop posting to this activity.
        voteManager = PublishManager.getInstance();
        voteManager.addListener(publishHandler);
        
        publishManager = CommentManager.getInstance();
        publishManager.addListener(interactionHandler);
    }
    
    @Override
    protected void onDestroy() {
        voteManager.removeListener(publishHandler);
        publishManager.removeListener(interactionHandler);
        super.onDestroy();
    }
    
    @Override
    protected VoteListSource createListProxy() {
        return new DiscoverVoteListSource();
    }
    
    @Override
    protected Handler createHandler() {
        // The base class gets the same handler that is registered with PublishManager, so both
        // sources deliver to one handler.
        return publishHandler;
    }
    
    @Override
    protected String clearLoadingState() {
        // Supplies the discover-vote string resource as this screen's label.
        return getString(R.string.fragment_discover_vote);
    }
    
    @Override
    protected View createEmptyView() {
        WZListEmptyView view = new WZListEmptyView(this);
        view.setGravity(Gravity.CENTER);
        view.setIconResource(R.drawable.list_empty_view_icon);
        view.setTitleText(R.string.vote_list_empty_hint);
        view.setSecondTitleText(R.string.vote_list_empty_second_hint);
        return view;
    }
    
    
    /**
     * Maps each list query onto the discover-specific PublishManager calls; base is the id cursor
     * for paging and limit caps the page size.
     */
    private class DiscoverVoteListSource implements VoteListSource {

        @Override
        public boolean hasMore() {
            // Returns the manager's discover-expired flag as the answer to hasMore.
            return voteManager.isDiscoverVoteExpired();
        }

        @Override
        public List<PublishInfo> loadVotes(Long base, int limit) {
            return voteManager.getDiscoverVoteList(base, limit);
        }

        @Override
        public boolean reloadVotes(boolean latest) {
            return voteManager.loadDiscoverVoteList(latest);
        }

        @Override
        public boolean hasMoreAfter(Long base) {
            return voteManager.hasMoreDiscoverVote(base);
        }
        
    }

}
