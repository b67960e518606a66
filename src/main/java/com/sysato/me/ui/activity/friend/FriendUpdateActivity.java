/*
 * Edits the alias the user gives to one friend and sends it through FriendManager. loadUserInfo
 * takes the UserInfo from the "user_info" extra and swaps in FriendManager's copy when one exists,
 * so the alias is set on that object, and initViews fills the edit box from it. Submitting sets
 * the alias and calls updateFriend; the outcome arrives as a message on UpdateHandler, which is
 * registered with FriendManager between onCreate and onDestroy.
 */
package com.sysato.me.ui.activity.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.EditTextHelper;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ToastUtils;

public class FriendUpdateActivity extends WZActivity implements View.OnClickListener {
    
    private EditText        aliasEditText;
    private ImageButton     aliasClearBtn;
    
    private UserInfo        userInfo;
    
    /**
     * Receives FriendManager's update replies; 100014 toasts success and leaves, 100015 toasts
     * failure and stays so the user can retry.
     */
    private Handler         updateHandler  = new UpdateHandler();
    
    private TextWatcher     aliasWatcher   = new TextWatcher() {
                                               
                                               @Override
                                               public void onTextChanged(CharSequence s, int start, int before, int count) {
                                               }
                                               
                                               @Override
                                               public void beforeTextChanged(CharSequence s, int start, int count,
                                                       int after) {
                                               }
                                               
                                               @Override
                                               public void afterTextChanged(Editable s) {
                                                   // After each edit, EditTextHelper keeps the alias
                                                   // within 36 bytes, working on the trimmed text.
                                                   String text = s.toString().trim();
                                                   EditTextHelper.limitBytes(aliasEditText, text, 36);
                                               }
                                           };
    
    // Activity Callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_update);
        // userInfo must be loaded before initViews, because fillAlias reads its alias.
        loadUserInfo();
        initViews();

        FriendManager.getInstance().addListener(updateHandler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        FriendManager.getInstance().removeListener(updateHandler);
    }

    // private methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void initViews() {
        
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.friend_update_layout);
        layout.setOnClickListener(this);
        
        Button backBtn = (Button) findViewById(R.id.friend_update_back_btn);
        backBtn.setOnClickListener(this);

        Button submitBtn = (Button) findViewById(R.id.friend_update_done_btn);
        submitBtn.setOnClickListener(this);

        aliasEditText = (EditText) findViewById(R.id.friend_update_alias_edit_text);
        aliasEditText.addTextChangedListener(aliasWatcher);
        // Focus goes to the alias box straight away so typing can start without a tap.
        aliasEditText.requestFocus();

        aliasClearBtn = (ImageButton) findViewById(R.id.friend_update_alias_clear_btn);
        aliasClearBtn.setOnClickListener(this);

        fillAlias();
    }
    
    // Private Methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void fillAlias() {
        
        // Only a non-empty alias is written into the box, with the cursor placed after its last
        // character.
        if (!TextUtils.isEmpty(userInfo.getAlias())) {
            aliasEditText.setText(userInfo.getAlias());
            aliasEditText.setSelection(aliasEditText.getText().toString().length());
        }
    }
    
    /**
     * When offline, only a toast appears and userInfo is left unchanged. When online, the trimmed
     * text, possibly empty, is stored on userInfo before the request is sent, so that object
     * already holds the new alias whether or not the update succeeds.
     */
    private void submitAlias() {
        
        if (aliasEditText.getText() == null) {
            return;
        }
        
        if (NetworkUtils.isNetworkConnected(this)) {
            userInfo.setAlias(aliasEditText.getText().toString().trim());
            showLoading();
            FriendManager.getInstance().updateFriend(userInfo);
        } else {
            ToastUtils.showToast(R.string.common_no_internet);
        }
    }
    
    private void loadUserInfo() {
        
        Bundle bundle = getIntent().getExtras();
        // The "user_info" extra is required; without any extras, bundle is null and this line
        // throws.
        userInfo = (UserInfo) bundle.getSerializable("user_info");
        
        UserInfo localInfo = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
        if (localInfo != null) {
            // For role 1, role, followed flag and follower count are copied from the passed-in
            // object onto the local copy; every other field keeps its local value.
            if (userInfo.getRole() == 1) {
                localInfo.setRole(userInfo.getRole());
                localInfo.setFollowed(userInfo.isFollowed());
                localInfo.setFollowerCount(userInfo.getFollowerCount());
            }
            
            userInfo = localInfo;
        } else {
            // When FriendManager has no copy, the passed-in object is kept and marked with friend
            // status 4.
            userInfo.setFriendStatus(4);
        }
    }
    
    // public methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
        case R.id.friend_update_back_btn: {
            onBackPressed();
        }
            break;
        case R.id.friend_update_done_btn: {
            submitAlias();
        }
            break;
        case R.id.friend_update_alias_clear_btn: {
            // Clearing goes through setText, so aliasWatcher runs on the empty text too.
            aliasEditText.setText("");
        }
            break;
        }
    }
    
    // inner classes
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class UpdateHandler extends Handler {

        /**
         * Both codes dismiss the loading started in submitAlias; messages with other codes are
         * ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            case 100014:
                dismissLoading();
                
                ToastUtils.showToast(R.string.alert_update_friend_success);
                onBackPressed();
                break;
            case 100015:
                dismissLoading();
                ToastUtils.showToast(R.string.alert_update_friend_fail);
                break;
                
            }
        }
    }
}
