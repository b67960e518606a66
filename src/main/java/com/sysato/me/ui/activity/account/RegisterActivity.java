/*
 * Runs phone sign-up in two requests to AccountManager: sendVerifyCode for an SMS code, then
 * loginWithPhone with phone, code, push client id and password. The text watcher keeps the
 * get-code button enabled only for a valid phone and the register button enabled only when all
 * three fields hold text, while countdownRunnable takes over the get-code button for 60 seconds
 * after each code is sent. Replies come back as messages to messageHandler, which starts the
 * countdown, shows errors or returns the new user to the caller.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.config.AppSettings;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.activity.setting.ServicePolicyActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.EditTextHelper;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

/**
 * 手机号注册（action REGISTER_INTRACIRCLE_MARKET）。LoginActivity 以请求码 9001 打开本界面，
 * 注册成功后以结果码 9101 返回，附带 "user_info"（新用户）和可选的 "user_icon"（待上传的头像路径）。
 * AccountManager 的回复以消息形式到达 messageHandler。
 */
public class RegisterActivity extends WZActivity implements View.OnClickListener {

    private AccountManager accountManager;
    private EditText phoneEdit;
    private EditText codeEdit;
    private EditText passwordEdit;
    private TextView getCodeButton;
    private Button registerButton;

    /**
     * 重新获取验证码前剩余的秒数，每次发送成功后重置为 60。
     */
    private int countdown = 60;
    /**
     * Set only between a successful send and the countdown reaching zero.
     */
    private boolean countingDown = false;
    private Handler countdownHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        accountManager = AccountManager.getInstance();
        accountManager.addListener(messageHandler);

        findViewById(R.id.register_back_btn).setOnClickListener(this);
        findViewById(R.id.register_service_policy_tv).setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.register_phone_et);
        codeEdit = (EditText) findViewById(R.id.register_code_et);
        passwordEdit = (EditText) findViewById(R.id.register_password_et);
        getCodeButton = (TextView) findViewById(R.id.register_get_code_btn);
        registerButton = (Button) findViewById(R.id.register_finish_btn);

        getCodeButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        phoneEdit.addTextChangedListener(inputWatcher);
        codeEdit.addTextChangedListener(inputWatcher);
        passwordEdit.addTextChangedListener(inputWatcher);

        // Both buttons start disabled; the text watcher enables them once the fields hold usable
        // input.
        getCodeButton.setEnabled(false);
        registerButton.setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending tick stops the countdown from touching views after the screen is
        // gone.
        countdownHandler.removeCallbacks(countdownRunnable);
        accountManager.removeListener(messageHandler);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_back_btn:
                hideKeyboard();
                finish();
                break;

            case R.id.register_service_policy_tv:
                startActivity(new Intent(this, ServicePolicyActivity.class));
                break;

            case R.id.register_get_code_btn:
                requestVerifyCode();
                break;

            case R.id.register_finish_btn:
                submitRegister();
                break;
        }
    }

    private void requestVerifyCode() {
        String phone = phoneEdit.getText().toString().trim();
        // An invalid number shows a toast and sends nothing, leaving the button state unchanged.
        if (!PhoneUtils.isValidPhone(phone)) {
            ToastUtils.showToast(getResources().getString(R.string.alert_phone_num_invailde));
            return;
        }

        hideKeyboard();
        showLoading();
        // 发送失败或倒计时结束前保持不可点
        getCodeButton.setEnabled(false);
        EventTracker.trackPhoneRegister(getBaseContext(), EventTracker.PhoneRegisterEvent.PHONE_REGISTER_GET_VERIFY_CODE);
        // The answer comes back as 700016 or 700017.
        accountManager.sendVerifyCode(phone, AccountManager.AuthScene.REGISTER);
    }

    private void submitRegister() {
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // The password is not trimmed, so spaces count toward the six-character minimum checked
        // below.
        String password = passwordEdit.getText().toString();

        // Checks run in the order phone, code, password, and only the first failure is reported.
        if (!PhoneUtils.isValidPhone(phone)) {
            ToastUtils.showToast(getResources().getString(R.string.alert_phone_num_invailde));
        } else if (TextUtils.isEmpty(code)) {
            ToastUtils.showToast(R.string.alert_verify_code_wrong);
        } else if (password.length() < 6) {
            ToastUtils.showToast(R.string.chpw_alert_info_password_length_error);
        } else {
            hideKeyboard();
            showLoading();
            EventTracker.trackPhoneRegister(getBaseContext(), EventTracker.PhoneRegisterEvent.PHONE_REGISTER_CHECK_VERIFY_CODE);
            // Registration goes through loginWithPhone; its answer is 700006 or 700007.
            accountManager.loginWithPhone(phone, code, AppSettings.getInstance().getPushClientId(), password);
        }
    }

    private void onCodeSent() {
        dismissLoading();
        ToastUtils.showToast(R.string.alert_code_already_send);

        countdown = 60;
        countingDown = true;
        // Removing any pending tick before posting keeps a second send from running two chains
        // that would count down twice as fast.
        countdownHandler.removeCallbacks(countdownRunnable);
        countdownHandler.post(countdownRunnable);

        // The code field is emptied and focused for the newly sent code.
        codeEdit.setText("");
        focusEditText(codeEdit);
    }

    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick shows the remaining seconds, decrements and reposts itself a second later:
            // starting at 60 it shows 60 at once, 1 after 59 seconds, and restores the button
            // after 60.
            if (countdown <= 0) {
                countingDown = false;
                getCodeButton.setText(R.string.get_verify_code);
                // At zero the button is enabled only if the phone now in the field is valid.
                getCodeButton.setEnabled(PhoneUtils.isValidPhone(phoneEdit.getText().toString().trim()));
            } else {
                getCodeButton.setText(String.format(getString(R.string.time_countdown), countdown));
                countdown--;
                countdownHandler.postDelayed(countdownRunnable, 1000);
            }
        }
    };

    private void onRegisterSuccess(UserInfo userInfo) {
        dismissLoading();
        EventTracker.trackPhoneRegister(getBaseContext(), EventTracker.PhoneRegisterEvent.PHONE_REGISTER_DONE);

        // The result carries the new user under "user_info" for the caller to continue with.
        Intent data = new Intent();
        data.putExtra("user_info", userInfo);
        setResult(9101, data);
        finish();
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The same watcher serves all three fields, so the Editable is compared by identity to
            // act only on the password field.
            if (passwordEdit.getText() == s) {
                EditTextHelper.stripNonAscii(passwordEdit, s.toString());
            }

            String phone = phoneEdit.getText().toString().trim();
            // 倒计时进行中不改变获取验证码按钮
            if (!countingDown) {
                getCodeButton.setEnabled(PhoneUtils.isValidPhone(phone));
            }
            // Only non-empty fields are required here; the phone format, code and password length
            // are checked on submit.
            registerButton.setEnabled(phone.length() > 0
                    && codeEdit.getText().toString().trim().length() > 0
                    && passwordEdit.getText().length() > 0);
        }
    };

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 验证码已发送
                case 700016:
                    // The reply is acted on only while isActivityRegistered holds.
                    if (isActivityRegistered()) {
                        onCodeSent();
                    }
                    break;

                // 验证码发送失败
                case 700017:
                    if (isActivityRegistered() && msg.obj instanceof Integer) {
                        dismissLoading();
                        // Re-enables sending at once so the user can retry; the server error code
                        // picks the message, with the default failure text as fallback.
                        getCodeButton.setEnabled(true);
                        ToastUtils.showToast(new AccountErrorInfo((Integer) msg.obj, RegisterActivity.this)
                                .getErrorMessage(R.string.alert_code_send_failed));
                    }
                    break;

                // 注册成功（同时已登录）
                case 700006:
                    // Only a UserInfo payload finishes the screen; anything else leaves the
                    // spinner showing.
                    if (msg.obj instanceof UserInfo) {
                        onRegisterSuccess((UserInfo) msg.obj);
                    }
                    break;

                // 注册失败
                case 700007:
                    // The spinner is dismissed even when no error code came with the failure.
                    dismissLoading();
                    if (msg.obj instanceof Integer) {
                        ToastUtils.showToast(new AccountErrorInfo((Integer) msg.obj, RegisterActivity.this)
                                .getErrorMessage(R.string.register_failed));
                    }
                    break;
            }
        }
    };
}
