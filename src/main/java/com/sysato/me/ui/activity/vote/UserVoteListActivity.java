/*
 * Shows the votes of one user, taken from the intent's user_info, by supplying a
 * UserVoteListSource, a handler, a label and an empty view to BaseVoteListActivity. Whether that
 * user is the signed-in account decides the label and the empty-view text. publishHandler receives
 * publish, vote, share and list-load events from PublishManager, and interactionHandler receives
 * like results from CommentManager. Both are registered in onCreate and removed in onDestroy. Each
 * event is handed to an inherited list method that updates the publishes and the adapter.
 */
package com.sysato.me.ui.activity.vote;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.view.WZListEmptyView;

import java.util.List;

public class UserVoteListActivity extends BaseVoteListActivity {
    
    private static final String TAG = UserVoteListActivity.class.getSimpleName();
    
    private PublishManager voteManager;
    private CommentManager publishManager;
    
    /**
     * The user whose votes are listed. It is set in onCreate before super.onCreate and read by
     * every UserVoteListSource query.
     */
    private UserInfo user;
    /**
     * True when the shown user has the signed-in account's id.
     */
    private boolean isSelf;
    
    /**
     * Created on the main thread, so its messages run there. Payloads of an unexpected type are
     * skipped by the instanceof checks, except in the list-loaded case.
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
                        // Read with get and cast; a missing key yields null, and a missing error
                        // code yields 0.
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

                // user vote list loaded
                case 300066:
                    LogManager.debug(TAG, "GET_USER_VOTE_LIST_SUCCESS");
                    // msg.obj must be a Boolean here; it is unboxed and passed to
                    // refreshPublishes.
                    refreshPublishes(((Boolean) msg.obj).booleanValue());
                    break;

                // user vote list load failed
                case 300067:
                    handleLoadError(msg);
                    break;

                case 300012:
                    if (msg.obj instanceof PublishInfo) {
                        replacePublish((PublishInfo) msg.obj);
                    }
                    break;

                // vote submitted
                case 300026:
                    if (msg.obj instanceof PublishInfo) {
                        // The publish is passed on as delivered; its vote count is not changed
                        // here.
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
                        // Only redraws. The list entries are not replaced, so rows show whatever
                        // the held PublishInfo objects already contain.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                    
                // like failed
                case 600014:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        // Redraws for any failure; only the two codes below also show a toast.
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
        // user_info is read before super.onCreate, so user and isSelf are already set when the
        // base class's setup runs.
        UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("user_info");
        
        if (userInfo == null) {
            // super.onCreate must still be called before finishing, as Android requires. Returning
            // early leaves voteManager null, and onDestroy checks for that.
            super.onCreate(savedInstanceState);
            finish();
            return;
        } else {
            user = userInfo;
            
            // Compares the signed-in account's id with the shown user's id.
            if (AccountManager.getInstance().getCurrentUser().getUserId() == userInfo.getUserId()) {
                isSelf = true;
            } else {
                isSelf = false;
            }
        }
        
        super.onCreate(savedInstanceState);
        
        voteManager = PublishManager.getInstance();
        voteManager.addListener(publishHandler);
        
        publishManager = CommentManager.getInstance();
        publishManager.addListener(interactionHandler);
    }
    
    @Override
    protected void onDestroy() {
        // voteManager is null only when onCreate returned early, in which case no listener was
        // added.
        if (voteManager != null) {
            voteManager.removeListener(publishHandler);
            publishManager.removeListener(interactionHandler);
        }
        super.onDestroy();
    }
    
    @Override
    protected VoteListSource createListProxy() {
        return new UserVoteListSource();
    }
    
    @Override
    protected Handler createHandler() {
        return publishHandler;
    }
    
    @Override
    protected String clearLoadingState() {
        // The label depends on whether the list is the viewer's own.
        if (isSelf) {
            return getString(R.string.user_my_vote);
        } else {
            return getString(R.string.users_vote);
        }
    }
    
    @Override
    protected View createEmptyView() {
        WZListEmptyView view = new WZListEmptyView(this);
        view.setGravity(Gravity.CENTER);
        view.setIconResource(R.drawable.list_empty_view_icon);
        
        if (isSelf) {
            view.setTitleText(R.string.self_vote_list_empty_hint);
            view.setSecondTitleText(R.string.self_vote_list_empty_second_hint);
        } else {
            view.setTitleText(R.string.friend_vote_list_empty_hint);
            view.setSecondTitleText(R.string.friend_vote_list_empty_second_hint);
        }
        
        return view;
    }
    
    
    /**
     * Every query is keyed by the shown user's id; base is the paging cursor and limit the page
     * size.
     */
    private class UserVoteListSource implements VoteListSource {

        @Override
        public boolean reloadVotes(boolean latest) {
            return voteManager.loadUserVoteList(user.getUserId(), latest);
        }
        
        @Override
        public boolean hasMore() {
            // Returns the manager's per-user expired flag as the answer to hasMore.
            return voteManager.isUserActivityExpiredById(
                    user.getUserId());
        }
        
        @Override
        public boolean hasMoreAfter(Long base) {
            return voteManager.hasMoreUserVote(user.getUserId(), base);
        }

        @Override
        public List<PublishInfo> loadVotes(Long base, int limit) {
            return voteManager.getUserVoteList(user.getUserId(), base, limit);
        }
        
    }

}
