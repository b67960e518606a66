/*
 * Lists the PublishInfo entries of one user, taken from the intent extra "user_info", on top of
 * BaseActivityListActivity, to which this class supplies a data source, a handler, a title and an
 * empty view. The data source forwards each query to PublishManager with that user's id, and
 * UserActivityHandler turns manager messages into base-class calls for list refresh, load failure,
 * publish updates, removals and share results. Sharing runs in two steps: onPublishUpdated stores
 * pendingPublish and requests a share URL, and the handler acts only on a reply whose publish id
 * matches it.
 */
package com.sysato.me.ui.activity.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.util.log.LogManager;

import java.util.List;

public class UserActivityListActivity extends BaseActivityListActivity {

    private UserInfo user;
    private boolean isSelf;
    /**
     * The entry waiting for a share URL; set by onPublishUpdated and cleared once a matching
     * 300028 or 300029 reply arrives.
     */
    private PublishInfo pendingPublish;

    private PublishManager activityManager;
    private UserActivityHandler messageHandler;

    @Override
    protected void onCreate(Bundle bundle) {
        // The manager and handler are set before super.onCreate, so they already exist if the base
        // class asks for createHandler during that call.
        this.activityManager = PublishManager.getInstance();
        this.messageHandler = new UserActivityHandler();
        this.activityManager.addListener(this.messageHandler);

        UserInfo user = (UserInfo) this.getIntent().getSerializableExtra("user_info");
        if (null == user) {
            // super.onCreate is still called before finishing, because the platform requires every
            // onCreate to call it.
            super.onCreate(bundle);
            this.finish();
            return;
        }
        this.user = user;

        // isSelf is decided before super.onCreate, so the title and empty-view texts that depend
        // on it are ready by then.
        if (AccountManager.getInstance().getCurrentUser().getUserId() == user.getUserId()) {
            this.isSelf = true;
        } else {
            this.isSelf = false;
        }

        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        // Balances addListener in onCreate, including after the early finish, since the handler is
        // registered before the user check.
        this.activityManager.removeListener(this.messageHandler);
        super.onDestroy();
    }

    @Override
    protected PublishInfoSource createProxy() {
        return new UserActivityDataSource();
    }

    @Override
    protected Handler createHandler() {
        return this.messageHandler;
    }

    @Override
    protected String getListTitle() {
        return isSelf ? getString(R.string.user_my_activity)
                : getString(R.string.users_activity);
    }

    @Override
    protected View createEmptyView() {
        WZListEmptyView emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        if (this.isSelf) {
            emptyView.setTitleText(R.string.self_activity_list_empty_hint);
            emptyView.setSecondTitleText(R.string.self_activity_list_empty_second_hint);
        } else {
            emptyView.setTitleText(R.string.friend_activity_list_empty_hint);
            emptyView.setSecondTitleText(R.string.friend_activity_list_empty_second_hint);
        }
        return emptyView;
    }

    @Override
    protected void onPublishUpdated(PublishInfo info) {
        this.pendingPublish = info;
        if (this.pendingPublish != null) {
            // A null info only clears the pending entry; otherwise loading is shown and the share
            // URL is requested, with the handler's 300028 and 300029 cases taking the reply.
            this.showLoading();
            activityManager.getShareUrl(this.pendingPublish);
        }
    }


    /**
     * Forwards each PublishInfoSource method to the PublishManager user-show call for user's id:
     * isRefreshNeeded to loadUserShowList, hasMore to isUserShowExpired, hasJoined to
     * hasMoreUserShow and queryPublishInfos to getUserShowList.
     */
    private class UserActivityDataSource implements PublishInfoSource {

        @Override
        public boolean isRefreshNeeded(boolean isDelay) {
            return activityManager.loadUserShowList(user.getUserId(), isDelay);
        }

        @Override
        public boolean hasMore() {
            return activityManager.isUserShowExpired(user.getUserId());
        }

        @Override
        public boolean hasJoined(Long endId) {
            return activityManager.hasMoreUserShow(user.getUserId(), endId);
        }

        @Override
        public List<PublishInfo> queryPublishInfos(Long endId, int limit) {
            return activityManager.getUserShowList(user.getUserId(), endId, limit);
        }
    }

    private class UserActivityHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            PublishInfo info;
            switch (msg.what) {
                case 300064: {
                    LogManager.debug("UserActivityListActivity", "GET_USER_ACTIVITY_LIST_SUCCESS");
                    // msg.obj is unboxed as the refresh flag for the base list.
                    refresh((Boolean) msg.obj);
                    break;
                }
                case 300065: {
                    onLoadFailed(msg);
                    break;
                }
                case 300006: {
                    if (msg.obj instanceof PublishInfo) {
                        updatePublish((PublishInfo) msg.obj);
                    }
                    break;
                }
                case 300007: {
                    if (msg.obj instanceof Bundle) {
                        bundle = (Bundle) msg.obj;
                        // Failure bundles carry the error code under "publish_error" and the entry
                        // under "publish".
                        int errorCode = bundle.getInt("publish_error");
                        info = (PublishInfo) bundle.get("publish");
                        onPublishFailed(info, errorCode);
                    }
                    break;
                }
                case 300008: {
                    if (msg.obj instanceof PublishInfo) {
                        removeItem((PublishInfo) msg.obj);
                    }
                    break;
                }
                case 300028: {
                    if (msg.obj instanceof Bundle) {
                        bundle = (Bundle) msg.obj;
                        info = (PublishInfo) bundle.getSerializable("publish");
                        // A reply is ignored unless a share is pending and its id equals the
                        // pending one; pendingPublish is cleared before sharing, so a second reply
                        // for the same entry does nothing.
                        if (info == null) return;
                        if (pendingPublish == null) return;
                        if (pendingPublish.getId() != info.getId()) return;
                        pendingPublish = null;
                        String shareUrl = bundle.getString("publish_share_url");
                        sharePublish(info, shareUrl);
                    }
                    break;
                }
                case 300029: {
                    if (msg.obj instanceof Bundle) {
                        bundle = (Bundle) msg.obj;
                        info = (PublishInfo) bundle.getSerializable("publish");
                        if (info == null) return;
                        if (pendingPublish == null) return;
                        if (pendingPublish.getId() != info.getId()) return;
                        // Clearing pendingPublish ends the wait on failure too, so a later success
                        // reply for it is ignored.
                        pendingPublish = null;
                        int errorCode = bundle.getInt("publish_error");
                        onShareFailed(info, errorCode);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
}
