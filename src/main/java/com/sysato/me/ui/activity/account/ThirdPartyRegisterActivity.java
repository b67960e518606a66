/*
 * Runs the last step of registering a third-party account: the user enters a phone number,
 * requests a verify code, types the code and taps finish. The account info arrives from the intent
 * or saved state, and the activity finishes at once if it is missing. Requests go to the shared
 * AccountManager, and every reply comes back as a numbered message to messageHandler, which moves
 * the flow along. An accepted code leads to registerByThirdParty, and a successful registration
 * stores the login type and opens HomeActivity. The listener is added in onCreate and removed in
 * onDestroy. countdown and countdownHandler drive the resend timer on the get-code button.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.model.vo.ThirdPartyUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

public class ThirdPartyRegisterActivity extends WZActivity implements View.OnClickListener {

    private AccountManager accountManager;
    private ThirdPartyUserInfo thirdPartyUserInfo;
    private Button backButton;
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView getCodeButton;
    private Button finishButton;
    /**
     * Seconds left before a new code may be requested; onCodeSent sets it back to 60 each time a
     * code is sent.
     */
    private int countdown = 60;
    /**
     * Built with the no-argument constructor while the activity's fields are set up, so
     * countdownRunnable runs on that same UI thread and can touch views.
     */
    private Handler countdownHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_third_party_register);

        accountManager = AccountManager.getInstance();
        // Registered before the null check below, so even an early finish goes through onDestroy,
        // which removes the listener again.
        accountManager.addListener(messageHandler);

        // Saved state comes before the intent, so a recreated activity keeps the same account
        // info.
        if (savedInstanceState != null) {
            thirdPartyUserInfo = (ThirdPartyUserInfo) savedInstanceState.getSerializable("third_party_user_info");
        } else {
            thirdPartyUserInfo = (ThirdPartyUserInfo) this.getIntent().getSerializableExtra("third_party_user_info");
        }

        // Without account info the views are never bound, and none of the click or watcher paths
        // can run.
        if (thirdPartyUserInfo == null) {
            this.finish();
        } else {
            clearLoadingState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("third_party_user_info", thirdPartyUserInfo);
    }

    /**
     * Both action buttons start disabled; only phoneWatcher and codeWatcher enable them as the
     * fields fill in.
     */
    private void clearLoadingState() {

        backButton = (Button) this.findViewById(R.id.third_party_register_back_btn);

        phoneEdit = (EditText) this.findViewById(R.id.third_party_register_phone_et);
        phoneEdit.addTextChangedListener(phoneWatcher);

        getCodeButton = (TextView) this.findViewById(R.id.third_party_register_get_code_btn);
        getCodeButton.setEnabled(false);

        codeEdit = (EditText) this.findViewById(R.id.third_party_register_code_et);
        codeEdit.addTextChangedListener(codeWatcher);

        finishButton = (Button) this.findViewById(R.id.third_party_register_finish_btn);
        finishButton.setEnabled(false);

        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.third_party_register_back_btn: {
                hideKeyboard();
                this.finish();
                break;
            }

            case R.id.third_party_register_get_code_btn: {
                requestVerifyCode();
                break;
            }

            case R.id.third_party_register_finish_btn: {
                submitRegister();
                break;
            }
        }
    }

    /**
     * Only the back key is consumed. Every other key returns false, so it is reported as not
     * handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            result = true;
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        accountManager.removeListener(messageHandler);
        super.onDestroy();
    }

    /**
     * The get-code button stays disabled from requestVerifyCode, and resetGetCodeButton enables it
     * again when the countdown ends. Clearing codeEdit fires codeWatcher, which disables the
     * finish button until a new code is typed.
     */
    private void onCodeSent() {
        dismissLoading();

        ToastUtils.showToast(R.string.alert_code_already_send);

        countdown = 60;
        countdownHandler.post(countdownRunnable);

        codeEdit.setText("");
        focusEditText(codeEdit);
    }

    private void onSendCodeFailed(int errorCode) {
        dismissLoading();

        ToastUtils.showToast(new AccountErrorInfo(errorCode, ThirdPartyRegisterActivity.this).getErrorMessage(R.string.alert_code_send_failed));

        getCodeButton.setEnabled(true);
    }

    /**
     * Each tick shows the current value, decrements it and posts itself again 1000 ms later.
     * Starting from 60, the label shows 60 down to 1, and the 61st run sees 0 and resets the
     * button, so the wait is about a minute.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown <= 0) {
                resetGetCodeButton();
            } else {
                getCodeButton.setText(String.format(getString(R.string.time_countdown), countdown));
                countdown--;
                countdownHandler.postDelayed(countdownRunnable, 1000);
            }
        }
    };

    private void resetGetCodeButton() {
        // Drops any tick still queued, so it cannot write a countdown over the restored label.
        countdownHandler.removeCallbacks(countdownRunnable);
        getCodeButton.setText(R.string.get_verify_code);
        getCodeButton.setEnabled(true);
    }

    /**
     * Only the code is checked here, and an empty or all-space code gets a toast with no request.
     * The trimmed phone and code go to sendVerifyCodeByEmail under the third-party register scene,
     * and the verdict comes back as 700018 or 700019.
     */
    private void submitRegister() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();

        if (TextUtils.isEmpty(code)) {
            ToastUtils.showToast(R.string.alert_verify_code_wrong);
        } else {
            showLoading();
            accountManager.sendVerifyCodeByEmail(phone, code, AccountManager.AuthScene.THIRD_PARTY_REGISTER);
        }
    }

    /**
     * The phone must pass PhoneUtils.isValidPhone before anything is sent. Disabling the button
     * stops a second request while the first is pending; onSendCodeFailed enables it again on
     * failure.
     */
    private void requestVerifyCode() {

        String phone = phoneEdit.getText().toString().trim();
        if(!PhoneUtils.isValidPhone(phone)) {
            ToastUtils.showToast(this.getResources().getString(R.string.alert_phone_num_invailde));
        } else {
            hideKeyboard();
            showLoading();
            getCodeButton.setEnabled(false);

            // One analytics event per platform. Any other type sends the request with no event
            // tracked.
            if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WECHAT) {
                EventTracker.trackWechatRegister(this.getBaseContext(), EventTracker.WechatRegisterEvent.WECHAT_REGISTER_GET_VERIFY_CODE);
            } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.QQ) {
                EventTracker.trackQqRegister(this.getBaseContext(), EventTracker.QqRegisterEvent.QQ_REGISTER_GET_VERIFY_CODE);
            } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WEIBO) {
                EventTracker.trackSinaRegister(this.getBaseContext(), EventTracker.SinaRegisterEvent.SINA_REGISTER_GET_VERIFY_CODE);
            }

            accountManager.sendVerifyCode(phone, AccountManager.AuthScene.THIRD_PARTY_REGISTER);
        }
    }

    /**
     * Called once the code has been accepted. It stops only when both fields are empty. Only the
     * third-party info is passed to registerByThirdParty, and the outcome arrives as 700025 or
     * 700026.
     */
    private void checkVerifyCode() {
        hideKeyboard();

        String phone = phoneEdit.getText().toString().trim();
        String verifyCode = codeEdit.getText().toString().trim();

        if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(verifyCode)) {
            return;
        }

        if(thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WECHAT) {
            EventTracker.trackWechatRegister(this.getBaseContext(), EventTracker.WechatRegisterEvent.WECHAT_REGISTER_CHECK_VERIFY_CODE);
        } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.QQ) {
            EventTracker.trackQqRegister(this.getBaseContext(), EventTracker.QqRegisterEvent.QQ_REGISTER_CHECK_VERIFY_CODE);
        } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WEIBO) {
            EventTracker.trackSinaRegister(this.getBaseContext(), EventTracker.SinaRegisterEvent.SINA_REGISTER_CHECK_VERIFY_CODE);
        }

        // Shown again because the 700018 case dismissed the loading indicator just before calling
        // this method.
        this.showLoading();

        accountManager.registerByThirdParty(thirdPartyUserInfo);
    }

    /**
     * Receives AccountManager's replies on the UI thread. Each case checks the payload type before
     * casting, and skips its callback when obj is not an Integer or UserInfo as expected.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Verify code sent
                case 700016:
                    onCodeSent();
                    break;

                // Sending the verify code failed
                case 700017:
                    if (msg.obj instanceof Integer) {
                        int errorCode = (Integer) msg.obj;
                        onSendCodeFailed(errorCode);
                    }
                    break;

                // Verify code accepted
                case 700018:
                    dismissLoading();
                    checkVerifyCode();
                    break;

                // Verify code rejected
                case 700019:
                    if (msg.obj instanceof Integer) {
                        dismissLoading();
                        int errorCode = (Integer) msg.obj;
                        AccountErrorInfo errorInfo = new AccountErrorInfo(errorCode, ThirdPartyRegisterActivity.this);

                        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_verify_code_wrong));
                    }
                    break;

                // Registration done
                case 700025:
                    dismissLoading();
                    if (msg.obj instanceof UserInfo) {
                        UserInfo userInfo = (UserInfo) msg.obj;
                        onRegisterSuccess(userInfo);
                    }
                    break;

                // Registration failed
                case 700026:
                    dismissLoading();
                    if (msg.obj instanceof Integer) {
                        int errorCode = (Integer) msg.obj;
                        onRegisterFailed(errorCode);
                    }
                    break;
            }
        }
    };

    /**
     * Forwards at most one share id; when both are present, share_publish_id wins. The home page
     * index is set to 0 and saved before HomeActivity starts, so home opens on its first page.
     */
    private void goHome() {

        String sharePublishId = this.getIntent().getStringExtra("share_publish_id");
        String shareGroupId = this.getIntent().getStringExtra("share_group_id");
        Intent intent = new Intent(this, HomeActivity.class);

        if (!TextUtils.isEmpty(sharePublishId)) {
            intent.putExtra("share_publish_id", sharePublishId);
        } else if (!TextUtils.isEmpty(shareGroupId)) {
            intent.putExtra("share_group_id", shareGroupId);
        }

        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setHomePageIndex(0);
        appSettings.saveToPreferences();

        startActivity(intent);
        finish();
    }

    private void onRegisterFailed(int errorCode) {
        dismissLoading();

        AccountErrorInfo errorInfo = new AccountErrorInfo(errorCode, this);
        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.register_failed));
    }

    private void onRegisterSuccess(UserInfo userInfo) {
        dismissLoading();

        if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WECHAT) {
            EventTracker.trackWechatRegister(this.getBaseContext(), EventTracker.WechatRegisterEvent.WECHAT_REGISTER_DONE);
        } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.QQ) {
            EventTracker.trackQqRegister(this.getBaseContext(), EventTracker.QqRegisterEvent.QQ_REGISTER_DONE);
        } else if (thirdPartyUserInfo.getType() == ThirdPartyUserInfo.Type.WEIBO) {
            EventTracker.trackSinaRegister(this.getBaseContext(), EventTracker.SinaRegisterEvent.SINA_REGISTER_DONE);
        }

        // Stores the numeric value of the account's login origin as a string under
        // login_type_info.
        PreferenceStore.putString("login_type_info", String.valueOf(userInfo.getLoggedFrom().value()));
        goHome();

        finish();
    }

    /**
     * The finish button is enabled only while both trimmed fields are non-empty. For example, a
     * code of "  " trims to length 0 and keeps it disabled.
     */
    private TextWatcher codeWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = codeEdit.getText().toString().trim();
            String phone = phoneEdit.getText().toString().trim();
            if (code.length() > 0 && phone.length() > 0) {
                finishButton.setEnabled(true);
            } else {
                finishButton.setEnabled(false);
            }
        }
    };

    /**
     * Applies the same finish-button rule as codeWatcher, and also enables the get-code button
     * whenever the phone field has any text. Full phone validation waits until requestVerifyCode.
     */
    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = codeEdit.getText().toString().trim();
            String phone = phoneEdit.getText().toString().trim();

            if (code.length() > 0 && phone.length() > 0) {
                finishButton.setEnabled(true);
            } else {
                finishButton.setEnabled(false);
            }

            if (phone.length() > 0) {
                getCodeButton.setEnabled(true);
            } else {
                getCodeButton.setEnabled(false);
            }
        }
    };
}
