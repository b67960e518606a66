/*
 * Shows one user's profile together with the action buttons that fit that user's relation to the
 * logged-in account. The UserInfo arrives under "user_info" from saved state or the intent. It is
 * swapped for the AccountManager cached copy when one exists, and a fetch is queued for the first
 * onResume. One Handler is registered with FriendManager, FriendAccountManager and AccountManager
 * in onCreate and removed in onDestroy. Its messages replace or patch userInfo, after which
 * refreshUserInfo merges the FriendManager friend status and updateViews pushes the result to
 * ProfileFragment and the buttons. Clicks open chat, the friend-verify screen or
 * FriendInfoMoreActivity, or start a follow request.
 */
package com.sysato.me.ui.activity.friend;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.config.AppSettings;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.chat.message.MessageNotifier;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.fragment.ProfileFragment;
import com.sysato.me.util.ToastUtils;

public class FriendInfoActivity extends WZActivity implements View.OnClickListener {

    private Button backButton;
    private ImageView moreButton;
    private LinearLayout bottomLayout;
    private TextView addFriendButton;
    private TextView followButton;
    private TextView sendMessageButton;
    private TextView invitingButton;

    private ProfileFragment profileFragment;

    private UserInfo userInfo;

    private NotificationManager notificationManager;

    /**
     * Set in onCreate and cleared by the first onResume, so fetchUserInfo runs once per activity
     * creation rather than on every return to the screen.
     */
    private boolean pendingRefresh;

    private FriendAccountManager publicAccountManager;
    private FriendManager friendManager;
    private com.sysato.me.account.AccountManager friendInfoManager;

    /**
     * The same Handler instance is added to and removed from all three managers, so it must not be
     * reassigned between onCreate and onDestroy.
     */
    private Handler handler = new FriendInfoHandler();

    /* ********************************************************************************************
     * *** Activity Life Circle
     * ********************************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        friendManager = FriendManager.getInstance();
        friendManager.addListener(handler);

        publicAccountManager = FriendAccountManager.getInstance();
        publicAccountManager.addListener(handler);

        friendInfoManager = com.sysato.me.account.AccountManager.getInstance();
        friendInfoManager.addListener(handler);

        setContentView(R.layout.activity_friend_info);

        // Saved state wins over the intent, so a userInfo already replaced by handler messages
        // survives recreation instead of reverting to the original extra.
        if (null != savedInstanceState) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("user_info");
        } else {
            userInfo = (UserInfo) this.getIntent().getSerializableExtra("user_info");
        }

        // Calling finish() inside onCreate goes straight to onDestroy without onResume, so
        // refreshUserInfo never runs with a null userInfo.
        if (null == userInfo) {
            this.finish();
        } else {

            // A cached AccountManager copy replaces the passed object entirely; without one, the
            // intent's copy is shown until a handler message brings newer data.
            UserInfo cache = this.friendInfoManager.getUserInfo(userInfo.getUserId());
            if (null != cache) {
                this.userInfo = cache;
            }

            // The views must be bound here, before onResume, because onResume calls updateViews,
            // which touches every button field and profileFragment.
            markPendingRefresh();
            clearLoadingState();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingRefresh) {
            pendingRefresh = false;
            // The fetch result is not read here; the screen shows cached data at once and is
            // redrawn later only if a handler message carries this user.
            this.friendInfoManager.fetchUserInfo(userInfo.getUserId());
        }
        // Runs on every resume so a friend status changed in FriendManager's cache while another
        // screen was on top is picked up.
        refreshUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("user_info", userInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the managers from delivering messages to a destroyed activity whose
        // views are gone.
        friendManager.removeListener(handler);
        publicAccountManager.removeListener(handler);
        friendInfoManager.removeListener(handler);
    }


    /* ********************************************************************************************
     * *** Initialize
     * ********************************************************************************************
     */

    private void clearLoadingState() {
        // Binds every button and wires clicks to onClick, including the whole bottom bar;
        // invitingButton gets no listener and only shows state.
        backButton = (Button) findViewById(R.id.friend_profile_back_btn);
        backButton.setOnClickListener(this);

        moreButton = (ImageView) findViewById(R.id.friend_profile_more_btn);
        moreButton.setOnClickListener(this);

        bottomLayout = (LinearLayout) findViewById(R.id.friend_profile_bottom_layout);
        bottomLayout.setOnClickListener(this);

        sendMessageButton = (TextView) findViewById(R.id.friend_profile_send_message_btn);
        sendMessageButton.setOnClickListener(this);

        addFriendButton = (TextView) findViewById(R.id.friend_profile_add_friend_btn);
        addFriendButton.setOnClickListener(this);

        followButton = (TextView) findViewById(R.id.friend_profile_follow_btn);
        followButton.setOnClickListener(this);

        invitingButton = (TextView) findViewById(R.id.friend_profile_inviting_btn);

        profileFragment = (ProfileFragment) getSupportFragmentManager()
                .findFragmentById(R.id.friend_profile_container);
        // The fragment is added once and reused after recreation. updateViews relies on
        // profileFragment being set before any refresh.
        if (null == profileFragment) {
            profileFragment = new ProfileFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.friend_profile_container, profileFragment)
                    .show(profileFragment)
                    .commit();
        }
    }

    /**
     * 是否为当前登录用户本人的资料
     */
    private boolean isSelf() {
        // Compares the stored login id with the shown user; a null userInfo counts as not self.
        long userId = AppSettings.getInstance().getUserId();
        return userInfo != null && userId == userInfo.getUserId();
    }

    private void markPendingRefresh() {
        pendingRefresh = true;
    }

    private void refreshUserInfo() {
        // Only the friend status is copied from the FriendManager cache; every other field keeps
        // the value userInfo already has, and updateButtons then reads the merged status through
        // isFriend.
        UserInfo cacheUserInfo = friendManager.getUserInfo(userInfo.getUserId());
        if (null != cacheUserInfo) {
            userInfo.setFriendStatus(cacheUserInfo.getFriendStatus());
        }
        updateViews();
    }

    /**
     * 刷新界面
     */
    private void updateViews() {
        profileFragment.updateUserInfo(userInfo);
        updateButtons(userInfo);
    }

    /**
     * Picks one of four layouts: self hides the bar and the more button, a friend gets
     * send-message and more, a public account depends on its followed flag, and anyone else gets
     * add-friend or the inviting label. The parameter is the same object as userInfo, since
     * updateViews passes the field.
     */
    private void updateButtons(UserInfo cacheUserInfo) {
        if (isSelf()) {
            bottomLayout.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
        } else {
            if (userInfo.isFriend()) {
                bottomLayout.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.VISIBLE);

                addFriendButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);
                invitingButton.setVisibility(View.GONE);
                bottomLayout.setClickable(true);

            } else if (userInfo.isPublicAccount()) {
                // When already followed, only the bar and the more button are set; the bar being
                // GONE hides its child buttons whatever visibility they last had.
                if (cacheUserInfo.isFollowed()) {
                    bottomLayout.setVisibility(View.GONE);
                    moreButton.setVisibility(View.VISIBLE);

                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    followButton.setVisibility(View.VISIBLE);
                    moreButton.setVisibility(View.GONE);

                    sendMessageButton.setVisibility(View.GONE);
                    addFriendButton.setVisibility(View.GONE);
                    invitingButton.setVisibility(View.GONE);
                    bottomLayout.setClickable(false);
                }
            } else {
                bottomLayout.setVisibility(View.VISIBLE);
                // Example: isInviting true shows the inviting label, hides add-friend and makes
                // the bar unclickable; isInviting false shows add-friend and makes the bar
                // clickable.
                invitingButton.setVisibility(userInfo.isInviting() ? View.VISIBLE : View.GONE);
                addFriendButton.setVisibility(userInfo.isInviting() ? View.GONE : View.VISIBLE);

                moreButton.setVisibility(View.GONE);
                sendMessageButton.setVisibility(View.GONE);
                followButton.setVisibility(View.GONE);

                bottomLayout.setClickable(!userInfo.isInviting());
            }
        }
    }


    /* ********************************************************************************************
     * *** Event Handler
     * ********************************************************************************************
     */

    private void finishWithResult() {
        // The same result code is returned whether the screen is left by the hardware back key or
        // the on-screen back button.
        setResult(9999);
        finish();
    }

    /**
     * 处理返回键，返回上一页面。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; every other key returns false.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_profile_back_btn:
                finishWithResult();
                break;
            case R.id.friend_profile_more_btn: {
                Intent intent = new Intent(this, FriendInfoMoreActivity.class);
                // The more screen receives the current userInfo, including any updates from
                // handler messages.
                intent.putExtra("user_info", userInfo);
                startActivity(intent);
            }
            break;
            case R.id.friend_profile_bottom_layout:
                if (null != userInfo) {
                    // A tap on the bar opens chat for a friend, opens the verify screen for a
                    // non-friend without a pending invite, and does nothing while an invite is
                    // pending.
                    if (userInfo.isFriend()) {
                        ChatMessageActivity.startUserChat(this, userInfo.getUserId());
                    } else if (!userInfo.isInviting()) {
                        Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDVERIFY_INTRACIRCLE_MARKET");
                        intent.putExtra("friend_verify", userInfo);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.friend_profile_send_message_btn:
                if (null != userInfo) {
                    ChatMessageActivity.startUserChat(this, userInfo.getUserId());
                }
                break;
            case R.id.friend_profile_add_friend_btn: {
                Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDVERIFY_INTRACIRCLE_MARKET");
                intent.putExtra("friend_verify", userInfo);
                startActivity(intent);
            }
            break;
            case R.id.friend_profile_follow_btn:
                // The loading indicator stays up until a follow message (800005, 800007 or 800006)
                // for this user id reaches the handler; FriendInfoMoreActivity makes the same call
                // with true from its delete dialog.
                showLoading();
                publicAccountManager.followUser(userInfo, false);
                break;
            default:
                break;
        }
    }

    /**
     * Cancels this user's MessageNotifier notification plus the two notifications tagged with the
     * user id string; only the 100009 branch calls it, just before finishing.
     */
    private void clearContactNotifications() {
        if (null != userInfo) {
            long userId = userInfo.getUserId();
            MessageNotifier.cancelNotification(this, userId);
            notificationManager.cancel("" + userId, 1002);
            notificationManager.cancel("" + userId, 1003);
        }
    }

    /* ********************************************************************************************
     * *** Inner Classes
     * ********************************************************************************************
     */

    private class FriendInfoHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Handler() is created on the main thread with the activity, so these branches run on
            // the UI thread and may touch views directly.
            switch (msg.what) {
                case 100005:
                    if (msg.obj instanceof UserInfo) {
                        UserInfo user = (UserInfo) msg.obj;
                        // Messages about other users are ignored; the id comparison keeps one
                        // screen from reacting to another profile's events.
                        if (user.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            refreshUserInfo();
                        }
                    }
                    break;
                case 100014: {
                    if (msg.obj instanceof UserInfo) {
                        UserInfo info = (UserInfo) msg.obj;
                        // The message object replaces userInfo outright, and refreshUserInfo then
                        // overlays the cached friend status on it.
                        if (info.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            FriendInfoActivity.this.userInfo = info;
                            refreshUserInfo();
                        }
                    }

                }
                break;
                case 100009:
                    if (msg.obj instanceof UserInfo) {
                        UserInfo user = (UserInfo) msg.obj;
                        // Clears this contact's notifications before finishing, so they are not
                        // left pointing at the closed profile.
                        if (user.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            FriendInfoActivity.this.clearContactNotifications();
                            FriendInfoActivity.this.finish();
                        }
                    }
                    break;
                case 100010:
                    // This branch does no user id check; any 100010 message dismisses loading and
                    // shows the delete-failure toast.
                    dismissLoading();
                    ToastUtils.showToast(R.string.alert_delete_friend_fail);
                    break;
                case 800005:
                case 800007: {
                    if (msg.obj instanceof UserInfo) {
                        UserInfo info = (UserInfo) msg.obj;
                        if (info.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            // Only the followed flag and follower count are patched in, the screen
                            // is redrawn at once, and then a full fetch is requested for the
                            // remaining fields.
                            userInfo.setFollowed(info.isFollowed());
                            userInfo.setFollowerCount(info.getFollowerCount());
                            updateViews();
                            friendInfoManager.fetchUserInfo(userInfo.getUserId());
                        }
                    }
                }
                break;
                case 800006: {
                    if (msg.obj instanceof Bundle) {
                        // The failing user arrives inside a Bundle under "user_info" rather than
                        // as msg.obj, and the toast is formatted with the shown user's display
                        // name.
                        UserInfo info = (UserInfo) ((Bundle) msg.obj).getSerializable("user_info");
                        if (info.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            ToastUtils.showToast(String.format(getString(R.string.alert_follow_public_account_failed), userInfo.getDisplayName()));
                        }
                    }
                }
                break;
                case 700012:
                    if (msg.obj instanceof UserInfo) {
                        UserInfo info = (UserInfo) msg.obj;
                        // The only branch that null-checks both sides; a matching message replaces
                        // userInfo and redraws.
                        if (null != info && null != userInfo && info.getUserId() == userInfo.getUserId()) {
                            userInfo = info;
                            refreshUserInfo();
                        }
                    }
            }
        }
    }

}
