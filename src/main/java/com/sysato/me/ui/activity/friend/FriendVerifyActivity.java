/*
 * Collects a short message and sends a friend request for the user in the "friend_verify" extra
 * through FriendManager.addUserAsFriend. The message box is limited to 60 bytes and prefilled from
 * the friend_verify_edit_hint format with the current user's nickname. The outcome arrives on
 * VerifyHandler, registered with FriendManager in onCreate and removed in onDestroy: 100005 closes
 * the screen, while 100006 shows a failure toast and keeps it open.
 */
package com.sysato.me.ui.activity.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.ToastUtils;

public class FriendVerifyActivity extends WZActivity implements View.OnClickListener {
    
    private Button              sendBtn;
    private Button              backBtn;
    private ImageView           clearCommentBtn;
    private BytesLimitEditText  commentEdit;
    
    private Handler             verifyHandler = new VerifyHandler();
    
    // Lifecycle Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_verify);
        
        sendBtn = (Button) findViewById(R.id.friend_verify_send_btn);
        sendBtn.setOnClickListener(this);
        
        backBtn = (Button) findViewById(R.id.friend_verify_back_btn);
        backBtn.setOnClickListener(this);
        
        clearCommentBtn = (ImageView) findViewById(R.id.verify_friend_clear_comment_btn);
        clearCommentBtn.setOnClickListener(this);
        
        commentEdit = (BytesLimitEditText) findViewById(R.id.verify_friend_edit);
        commentEdit.setMaxBytes(60);
        UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
        // Fills the format with the signed-in user's nickname and requires getCurrentUser to
        // return a user.
        String editText = String.format(getString(R.string.friend_verify_edit_hint), userInfo.getNickName());
        commentEdit.setText(editText);
        // Puts the cursor after the prefilled text so the user can append to it.
        commentEdit.setSelection(commentEdit.getText().toString().length());
        
        FriendManager.getInstance().addListener(verifyHandler);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        FriendManager.getInstance().removeListener(verifyHandler);
    }
    
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
        case R.id.friend_verify_back_btn: {
            finish();
        }
            break;
        case R.id.friend_verify_send_btn: {
            // The loading stays until VerifyHandler receives 100005 or 100006.
            showLoading();
            // The trimmed message is sent as is, even when empty after the clear button.
            String comment = (commentEdit.getText().toString().trim());
            // The target user is read from the extras at send time, not stored during onCreate.
            UserInfo userInfo = (UserInfo) this.getIntent().getExtras().get("friend_verify");
            FriendManager.getInstance().addUserAsFriend(userInfo, comment);
        }
            break;
        case R.id.verify_friend_clear_comment_btn: {
            commentEdit.setText("");
        }
            break;
        }
    }
    
    private class VerifyHandler extends Handler {
        
        @Override
        public void handleMessage(Message msg) {
            // Both codes dismiss the loading; only success closes the screen, so after a failure
            // the text can be edited and sent again.
            switch (msg.what) {
            case 100005:
                dismissLoading();
                finish();
                break;
            case 100006:
                dismissLoading();
                ToastUtils.showToast(FriendVerifyActivity.this.getResources().getString(R.string.alert_request_failed));
                break;
            }
        }
    }
    
}
