/*
 * Secondary profile screen that shows alias and birthday and, depending on the relation, offers
 * alias editing, account info and a delete or unfollow button. A user counts as a friend when the
 * friend status is 0 and as a public account when the role is 1. The confirm dialog calls
 * FriendManager.deleteFriend or FriendAccountManager.followUser(userInfo, true) after showLoading.
 * The Handler registered with both managers in onCreate then dismisses loading and either finishes
 * or shows a toast. The "user_info" object is kept across recreation, and FriendManager's cached
 * copy is preferred for the displayed alias and birthday.
 */
package com.sysato.me.ui.activity.friend;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;

public class FriendInfoMoreActivity extends WZActivity implements View.OnClickListener {


    private Button backButton;
    private RelativeLayout aliasLayout;
    private RelativeLayout authenticateLayout;
    private Button deleteButton;

    private TextView aliasText;
    private TextView birthdayText;

    private UserInfo userInfo;

    private FriendManager friendManager;
    private FriendAccountManager accountManager;

    private Handler handler = new FriendInfoMoreHandler();

    /* ********************************************************************************************
     * *** Activity Life Circle
     * ********************************************************************************************
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info_more);

        friendManager = FriendManager.getInstance();
        friendManager.addListener(handler);

        accountManager = FriendAccountManager.getInstance();
        accountManager.addListener(handler);

        // Saved state is preferred over the intent extra, so the object saved in
        // onSaveInstanceState is the one restored.
        if (null != savedInstanceState) {
            userInfo = (UserInfo) savedInstanceState.getSerializable("user_info");
        } else {
            userInfo = (UserInfo) this.getIntent().getSerializableExtra("user_info");
        }

        // Without a user the screen finishes before binding views; onResume is then skipped, so
        // clearLoadingState never reads a null userInfo or an unbound aliasText.
        if (null == userInfo) {
            this.finish();
        } else {
            initViews();
            updateViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading the alias on each resume shows an alias changed in FriendManager's cache while
        // the update screen was on top.
        clearLoadingState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("user_info", userInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        friendManager.removeListener(handler);
        accountManager.removeListener(handler);
    }

    /* ********************************************************************************************
     * *** Initialize
     * ********************************************************************************************
     */

    /**
     * 更新界面数据
     */
    private void clearLoadingState() {
        // Refreshes the alias only; the birthday is set once in updateViews.
        UserInfo cacheUserInfo = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
        if (null != cacheUserInfo) {
            aliasText.setText(cacheUserInfo.getAlias());
        } else {
            aliasText.setText(userInfo.getAlias());
        }
    }


    /**
     * 初始化界面
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.friend_profile_more_back_btn);
        backButton.setOnClickListener(this);

        aliasText = (TextView) findViewById(R.id.friend_profile_more_friend_alias);
        birthdayText = (TextView) findViewById(R.id.friend_profile_more_birthday);

        aliasLayout = (RelativeLayout) findViewById(R.id.friend_profile_more_alias_layout);
        aliasLayout.setOnClickListener(this);

        authenticateLayout = (RelativeLayout) findViewById(R.id.friend_profile_more_authenticate_layout);
        authenticateLayout.setOnClickListener(this);

        deleteButton = (Button) findViewById(R.id.friend_profile_more_delete_btn);
        deleteButton.setOnClickListener(this);

        // Both rows start hidden, and updateViews reveals each one according to isFriend and
        // isPublicAccount.
        authenticateLayout.setVisibility(View.GONE);
        aliasLayout.setVisibility(View.GONE);
    }

    private void showDeleteDialog() {
        // The format pattern is chosen by relation, with friend checked first, and receives the
        // display name as its argument.
        String key = "";
        if (isFriend()) {
            key = getResources().getString(R.string.alert_delete_friend_text);

        } else if (isPublicAccount()) {
            key = getResources().getString(R.string.alert_unfollow_public_account_text);

        }
        String message = String.format(key, userInfo == null ? "" : userInfo.getDisplayName());
        new WzAlertDialog.WzAlertDialogBuilder(this)
                .setMessage(message)
                .setTitleHidden(true)
                .setCancelable(true)
                .setLeftButtonRes(R.string.common_yes, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View v) {
                        if (null != userInfo) {
                            showLoading();

                            // Friend takes precedence, so a user who is both a friend and a public
                            // account is deleted as a friend and not unfollowed; the result
                            // returns as 100009/100010 or 800007/800008.
                            if (isFriend()) {
                                friendManager.deleteFriend(userInfo);
                            } else if (isPublicAccount()) {
                                accountManager.followUser(userInfo, true);
                            }

                        }

                        // The dialog closes whether or not a request was sent.
                        dialog.dismiss();

                    }
                })
                .setRightButtonRes(R.string.common_no, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View v) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * Example: friend status 0 with role 1 shows both rows, and the third check resets the button
     * text to delete_friend, matching the dialog's friend-first choice.
     */
    private void updateViews() {
        if (isFriend()) {
            aliasLayout.setVisibility(View.VISIBLE);
            deleteButton.setText(getResources().getText(R.string.delete_friend));
        }
        if (isPublicAccount()) {
            authenticateLayout.setVisibility(View.VISIBLE);
            deleteButton.setText(getResources().getText(R.string.public_account_unfollow_text));
        }

        if (isFriend() && isPublicAccount()) {
            deleteButton.setText(getResources().getText(R.string.delete_friend));
        }

        // Cached alias and birthday are used together when FriendManager has the user; otherwise
        // both come from the passed object.
        UserInfo cachUserInfo = friendManager.getUserInfo(userInfo.getUserId());
        if (null != cachUserInfo) {
            aliasText.setText(cachUserInfo.getAlias());
            birthdayText.setText(cachUserInfo.getBirthday());
        } else {
            aliasText.setText(userInfo.getAlias());
            birthdayText.setText(userInfo.getBirthday());
        }
    }

    /* ********************************************************************************************
     * *** Event Handler
     * ********************************************************************************************
     */

    /**
     * 处理返回键，返回上一页面。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike FriendInfoActivity, leaving sets no result code; only the back key is consumed.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_profile_more_back_btn:
                this.finish();
                break;
            case R.id.friend_profile_more_authenticate_layout: {
                // The account info and alias update screens both receive the user in a Bundle
                // under "user_info".
                Intent intent = new Intent("com.sysato.me.ui.activity.account.PUBLIC_ACCOUNT_INFO_INTRACIRCLE_MARKET");
                Bundle bundle = new Bundle();
                bundle.putSerializable("user_info", userInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;
            case R.id.friend_profile_more_alias_layout: {
                Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDUPDATE_INTRACIRCLE_MARKET");
                Bundle bundle = new Bundle();
                bundle.putSerializable("user_info", userInfo);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;
            case R.id.friend_profile_more_delete_btn:
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    private boolean isFriend() {
        // A null userInfo makes both role checks false.
        return null != userInfo && 0 == userInfo.getFriendStatus();
    }

    private boolean isPublicAccount() {
        return null != userInfo && 1 == userInfo.getRole();
    }

    /* ********************************************************************************************
     * *** Inner Classes
     * ********************************************************************************************
     */

    private class FriendInfoMoreHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Finishes on any 100009 message without comparing user ids; FriendInfoActivity
                // handles the same message by finishing only for its own user.
                case 100009:
                    dismissLoading();
                    FriendInfoMoreActivity.this.finish();
                    break;
                case 100010:
                    dismissLoading();
                    ToastUtils.showToast(R.string.alert_delete_friend_fail);
                    break;
                case 800007: {
                    // FriendInfoActivity also receives 800007 and patches its follow state, so
                    // returning there shows the unfollowed profile.
                    if (msg.obj instanceof UserInfo) {
                        UserInfo info = (UserInfo) msg.obj;
                        if (info.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            ToastUtils.showToast(R.string.alert_unfollow_public_account_success);
                            FriendInfoMoreActivity.this.finish();
                        }
                    }
                }
                break;
                case 800008: {
                    if (msg.obj instanceof Bundle) {
                        // The failing user arrives inside a Bundle under "user_info", and the
                        // toast is formatted with this screen's display name.
                        UserInfo info = (UserInfo) ((Bundle) msg.obj).getSerializable("user_info");
                        if (info.getUserId() == userInfo.getUserId()) {
                            dismissLoading();
                            ToastUtils.showToast(String.format(getString(R.string.alert_unfollow_public_account_failed), userInfo.getDisplayName()));
                        }
                    }
                }
                break;
            }
        }
    }

}
