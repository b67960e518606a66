/*
 * Shows one user's publishes through the base show-list screen, giving it a data source and a
 * message handler tied to that user. The user comes from the "user_info" intent extra; without it
 * the screen finishes right after base setup. The inner data source forwards each list operation
 * to the shared PublishManager with the user's id, and the handler, registered with that manager
 * in onCreate and removed in onDestroy, routes the manager's event codes to list-update and
 * failure callbacks. Whether the user is the signed-in account decides the title and the
 * empty-list texts.
 */
package com.sysato.me.ui.activity.show;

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

public class UserShowListActivity extends BaseShowListActivity {

    private static final String LOG_TAG = UserShowListActivity.class.getSimpleName();
    
    /**
     * Every call goes to PublishManager keyed on the current user's id; refreshList returns the
     * expiry check, and removePublish returns the has-more check for the given id.
     */
    private class UserShowDataSource implements ShowListProxy {

        @Override
        public List<PublishInfo> loadPublishes(Long lastId, final int pageSize) {
            return showManager.getUserActivityList(userInfo.getUserId(), lastId, pageSize);
        }

        @Override
        public boolean requestList(final boolean refresh) {           
            return showManager.loadUserActivity(userInfo.getUserId(), refresh);
        }

        @Override
        public boolean refreshList() {
            return showManager.isUserActivityExpired(userInfo.getUserId());
        }

        @Override
        public boolean removePublish(final Long publishId) {
            return showManager.hasMoreUserActivity(userInfo.getUserId(), publishId);
        }
    }
    
    /**
     * Built with the no-argument constructor during activity construction, so it is bound to the
     * main thread's looper and all callbacks below run on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // event codes posted by PublishManager
            switch (msg.what) {
            case 300072:
                LogManager.debug(LOG_TAG, "GET_USER_SHOW_LIST_SUCCESS");
                // This case casts without a type check, so this event must carry a Boolean.
                reloadPublishes((Boolean)msg.obj);
                break;
            case 300073:
                // Payloads of any other type are ignored, as in the cases below.
                if (msg.obj instanceof Integer) {
                    onLoadFailed((Integer) msg.obj);
                }
                break;
            case 300011:
                if (msg.obj instanceof Bundle) {
                    final Bundle bundle = (Bundle) msg.obj;
                    final PublishInfo showInfo = (PublishInfo) bundle.get("publish");
                    onAudioDownloadSucceeded(showInfo);
                }
                break;
            case 300010:
                if (msg.obj instanceof PublishInfo) {
                    final PublishInfo publishInfo = (PublishInfo) msg.obj;
                    onAudioDownloadFinished(publishInfo);
                }
                break;
            case 300006:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;
                    updatePublish(info);
                }
                break;
            case 300007:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    // getInt yields 0 when the bundle has no error code.
                    int errorCode = bundle.getInt("publish_error");
                    PublishInfo info = (PublishInfo) bundle.get("publish");
                    onPublishFailed(info, errorCode);
                }
                break;
            case 300008:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;
                    removePublish(info);
                }
                break;
            case 300009:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo info = (PublishInfo) bundle.getSerializable("publish");
                    int errorCode = bundle.getInt("publish_error");
                    onDeleteFailed(info, errorCode);
                }
                break;
            case 300026:
                if (msg.obj instanceof PublishInfo) {
                    final PublishInfo info = (PublishInfo) msg.obj;
                    refreshItem(info);
                }
                break;
            case 300027:
                if (msg.obj instanceof Bundle) {
                    final Bundle bundle = (Bundle) msg.obj;
                    final PublishInfo info = (PublishInfo) bundle.getSerializable("publish");
                    final int errorCode = bundle.getInt("publish_error");
                    onVoteFailed(info, errorCode);
                }
                break;
            case 300012:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;
                    replacePublish(info);
                }
                break;
            case 300028:
                if (msg.obj instanceof Bundle) {
                    final Bundle bundle = (Bundle) msg.obj;
                    PublishInfo publishInfo = (PublishInfo) bundle.getSerializable("publish");
                    final String shareUrl = bundle.getString("publish_share_url");
                    sharePublish(publishInfo, shareUrl);
                }
                break;
            case 300029:
                if (msg.obj instanceof Bundle) {
                    final Bundle bundle = (Bundle) msg.obj;
                    final PublishInfo info = (PublishInfo) bundle.getSerializable("publish");
                    final int errorCode = bundle.getInt("publish_error");
                    onShareFailed(info, errorCode);
                }
                break;
            
            }
        }
    };
    private PublishManager showManager;
    private UserInfo userInfo = null;
    private boolean isSelf = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The local shadows the field; the field is assigned only when the extra is present.
        UserInfo userInfo = (UserInfo) getIntent().getSerializableExtra("user_info");
        if (userInfo == null) {
            // super.onCreate is still called before finish, because Android requires it in every
            // onCreate.
            super.onCreate(savedInstanceState);
            finish();
        } else {
            this.userInfo = userInfo;
            // isSelf picks the title and the empty-view texts below.
            if (AccountManager.getInstance().getCurrentUser().getUserId() == userInfo.getUserId()) {
                isSelf = true;
            } else {
                isSelf = false;
            }
            
            // userInfo and isSelf are set before super.onCreate, so the overrides below already
            // have them if the base class calls them during its own setup.
            super.onCreate(savedInstanceState);
            
            showManager = PublishManager.getInstance();
            // showManager stays null when the extra is missing, which is why onDestroy checks it.
            showManager.addListener(handler);
            
        }
    }

    @Override
    protected void onDestroy() {
        if (showManager != null) {
            showManager.removeListener(handler);
        }
        
        super.onDestroy();
    }
    
    @Override
    protected ShowListProxy createProxy() {
        return new UserShowDataSource();
    }

    @Override
    protected Handler createHandler() {
        return handler;
    }

    /**
     * Returns the title text: the own-list string for the signed-in user, otherwise the other-user
     * string.
     */
    @Override
    protected String clearLoadingState() {
    
        if (isSelf) {
            return this.getString(R.string.user_my_show);
        } else {
            return this.getString(R.string.users_show);
        }
    }

    @Override
    protected View createEmptyView() {

        // Centered empty-state view with an icon and two lines of hint text, whose wording depends
        // on isSelf.
        final WZListEmptyView view = new WZListEmptyView(this);
        view.setGravity(Gravity.CENTER);
        view.setIconResource(R.drawable.list_empty_view_icon);
        if (isSelf) {
            view.setTitleText(R.string.self_show_list_empty_hint);
            view.setSecondTitleText(R.string.self_show_list_empty_second_hint);
        } else {
            view.setTitleText(R.string.friend_show_list_empty_hint);
            view.setSecondTitleText(R.string.friend_show_list_empty_second_hint);
        }
        
        return view;
    }
    
}
