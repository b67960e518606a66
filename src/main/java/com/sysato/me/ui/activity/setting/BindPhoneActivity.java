package com.sysato.me.ui.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.logic.user.UserManager;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.EditTextHelper;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Binds a phone number to the current user, or changes an existing one in two steps: first prove
 * identity with the old phone's code (and password, if one is set), then verify and bind a new
 * phone.
 */
public class BindPhoneActivity extends WZActivity implements View.OnClickListener {

    private UserManager accountManager;

    private TextView titleText;
    private EditText phoneInput;
    private EditText codeInput;
    private View passwordLayout;
    private EditText passwordInput;
    private ImageView showPasswordButton;
    private TextView getCodeButton;
    private TextView passwordAlertView;
    private TextView commitButton;
    private String sentPhone;
    private String newSentPhone;
    private Timer countdownTimer;
    private CountdownTask countdownTask;
    private String savedCode;
    private String savedPassword;
    private BindState state;

    private MessageHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bind_phone);

        accountManager = UserManager.getInstance();
        handler = new MessageHandler();
        // Results of account calls arrive as messages on this handler, so it must stay registered
        // until onDestroy.
        accountManager.registerHandler(handler);

        initViews();

        // A user who already has a phone goes through the change flow instead of a plain bind.
        if (accountManager.getCurrentUser().isPhoneBinded()) {
            setupCheckAuthMode();
        } else {
            setupBindMode();
        }
    }

    @Override
    protected void onDestroy() {
        accountManager.unregisterHandler(handler);

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Going back from the new-phone step reopens the identity check. The saved values are
        // restored only after setupCheckAuthMode, because that method clears both fields.
        if (state == BindState.CHANGE_PHONE) {
            setupCheckAuthMode();
            codeInput.setText(savedCode);
            passwordInput.setText(savedPassword);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bind_phone_back:
                onBackPressed();
                break;

            case R.id.tv_bind_phone_get_code_btn:
                requestVerifyCode();
                break;

            case R.id.iv_show_password_btn:
                setPasswordVisible(!showPasswordButton.isSelected());
                break;

            case R.id.tv_bind_phone_commit_btn:
                submitCommit();
                break;

            default:
                break;
        }
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_bind_phone_title);

        // Back button
        findViewById(R.id.btn_bind_phone_back).setOnClickListener(this);

        // Root
        findViewById(R.id.esv_bind_phone_root_view).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping outside the inputs drops focus and the keyboard. Returning false lets
                // the touch carry on to the view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    resetFocus();
                }
                return false;
            }
        });

        // Phone Num Input
        phoneInput = (EditText) findViewById(R.id.et_bind_phone_input_phone);

        // Code Input
        codeInput = (EditText) findViewById(R.id.et_bind_phone_input_code);

        // Password Input
        passwordLayout = findViewById(R.id.ll_bind_phone_input_password);
        passwordInput = (EditText) findViewById(R.id.et_bind_phone_input_password);

        showPasswordButton = (ImageView) findViewById(R.id.iv_show_password_btn);
        showPasswordButton.setOnClickListener(this);
        showPasswordButton.setSelected(false);

        // Get Code Button
        getCodeButton = (TextView) findViewById(R.id.tv_bind_phone_get_code_btn);
        getCodeButton.setOnClickListener(this);

        passwordAlertView = (TextView) findViewById(R.id.tv_bind_phone_set_password_alert);

        // Commit button
        commitButton = (TextView) findViewById(R.id.tv_bind_phone_commit_btn);
        commitButton.setOnClickListener(this);

        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String phoneNumber = phoneInput.getText().toString().trim();
                boolean getCodeEnable = false;

                // Get-code is enabled only for a valid number while no countdown is running.
                // During a countdown the button keeps showing the remaining seconds rather than
                // the default label.
                if (!TextUtils.isEmpty(phoneNumber) && PhoneUtils.isValidPhone(phoneNumber)) {
                    switch (state) {
                        case BIND:
                        case CHANGE_PHONE_CHECK_AUTH:
                            getCodeEnable = (countdownTimer == null);
                            break;

                        case CHANGE_PHONE:
                            getCodeEnable = (countdownTimer == null);
                            break;

                        default:
                            break;
                    }
                }

                getCodeButton.setEnabled(getCodeEnable);

                if (!getCodeButton.isEnabled() && countdownTimer != null) {
                    getCodeButton.setText(String.format(getString(R.string.time_countdown),
                                                        countdownTask.remainingSeconds));
                } else {
                    getCodeButton.setText(R.string.get_verify_code);
                }

                updateCommitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCommitButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                EditTextHelper.filterText(passwordInput, s.toString());
                updateCommitButton();
            }
        });
    }

    /**
     * Focus moves to the title so that no input keeps the cursor once the keyboard is hidden.
     */
    private void resetFocus() {
        titleText.clearFocus();
        titleText.requestFocus();
        hideKeyboard();
    }

    private void setupBindMode() {
        state = BindState.BIND;

        // A countdown from an earlier step must not carry over, or it would keep get-code disabled
        // in the new mode.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        titleText.setText(R.string.activity_titlt_bind_phone);

        phoneInput.setHint(R.string.edit_text_hint_bind_phone_input_phone);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);

        getCodeButton.setEnabled(false);
        getCodeButton.setInputType(InputType.TYPE_CLASS_NUMBER);

        codeInput.setHint(R.string.edit_text_hint_bind_phone_input_code);

        passwordInput.setHint(R.string.edit_text_hint_bind_phone_set_password);

        passwordAlertView.setVisibility(View.VISIBLE);

        commitButton.setEnabled(false);
    }

    private void setupCheckAuthMode() {
        state = BindState.CHANGE_PHONE_CHECK_AUTH;

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        titleText.setText(R.string.activity_titlt_change_bind_phone);

        // The old phone is fixed to the one on the account, so get-code can be enabled without
        // waiting for input.
        phoneInput.setEnabled(false);
        phoneInput.setText(accountManager.getCurrentUser().getPhone());

        getCodeButton.setEnabled(true);

        codeInput.setHint(R.string.edit_text_hint_bind_phone_input_code);
        codeInput.setText("");

        passwordInput.setHint(R.string.edit_text_hint_bind_phone_input_origin_password);
        passwordInput.setText("");

        // The password row appears only when the account already has a password.
        // updateCommitButton and proceedToNextStep decide by this visibility.
        if (accountManager.getCurrentUser().isPasswordInit()) {
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }

        passwordAlertView.setVisibility(View.INVISIBLE);

        commitButton.setEnabled(false);
    }

    private void setupNewPhoneMode() {
        state = BindState.CHANGE_PHONE;

        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        phoneInput.setText("");
        phoneInput.setEnabled(true);
        phoneInput.setHint(R.string.edit_text_hint_bind_phone_input_new_phone);

        getCodeButton.setEnabled(false);

        codeInput.setHint(R.string.edit_text_hint_bind_phone_input_code);
        codeInput.setText("");

        // The identity step is already done, so no password is asked for here.
        passwordLayout.setVisibility(View.GONE);

        commitButton.setEnabled(false);
    }

    /**
     * Recomputes whether commit is enabled from the current mode and inputs. It is called from
     * every input watcher.
     */
    private void updateCommitButton() {
        String phoneNumberString = phoneInput.getText().toString().trim();
        String codeNumberString = codeInput.getText().toString().trim();
        String passwordString = passwordInput.getText().toString();

        switch (state) {
            case BIND:
            case CHANGE_PHONE_CHECK_AUTH: {
                if (passwordLayout.getVisibility() == View.VISIBLE) {
                    // With the password row shown, commit also needs a password of at least 6
                    // characters.
                    commitButton.setEnabled(PhoneUtils.isValidPhone(phoneNumberString) &&
                                            !TextUtils.isEmpty(codeNumberString) &&
                                            !TextUtils.isEmpty(passwordString) &&
                                            passwordString.length() >= 6);
                } else {
                    commitButton.setEnabled(PhoneUtils.isValidPhone(phoneNumberString) &&
                                            !TextUtils.isEmpty(codeNumberString));
                }
                break;
            }

            case CHANGE_PHONE: {
                commitButton.setEnabled(PhoneUtils.isValidPhone(phoneNumberString) &&
                                        !TextUtils.isEmpty(codeNumberString));
                break;
            }

            default:
                break;
        }
    }

    /**
     * Toggles between plain and masked password text while keeping the cursor where it was.
     */
    private void setPasswordVisible(boolean visible) {
        showPasswordButton.setSelected(visible);

        int position = 0;

        // The cursor is taken only when the password field has focus. Otherwise it stays 0 and is
        // not restored.
        if (getCurrentFocus() == passwordInput) {
            position = passwordInput.getSelectionEnd();
        }

        if (showPasswordButton.isSelected()) {
            // Changing the input type resets the selection, so it is restored afterwards.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                                               InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                                               InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (position > 0) {
            passwordInput.setSelection(position);
        }
    }

    /**
     * The number is stored per mode so the old and new phone requests are tracked apart. Both are
     * cleared when the send result arrives.
     */
    private void requestVerifyCode() {
        String phone = null;

        switch (state) {
            case BIND:
            case CHANGE_PHONE_CHECK_AUTH: {
                sentPhone = phoneInput.getText().toString().trim();
                phone = sentPhone;
                break;
            }

            case CHANGE_PHONE:
                newSentPhone = phoneInput.getText().toString().trim();
                phone = newSentPhone;
                break;

            default:
                break;
        }

        // An empty number sends nothing. The button stays disabled until the send result comes
        // back.
        if (!TextUtils.isEmpty(phone)) {
            showLoading();
            getCodeButton.setEnabled(false);
            accountManager.sendVerifyCode(phone, UserManager.VerifyCodeType.COMMON);
        }
    }

    /**
     * Every commit first checks the code. The mode-specific step runs only after the success
     * message (700018) arrives.
     */
    private void submitCommit() {
        resetFocus();
        showLoading();
        accountManager.verifyCode(phoneInput.getText().toString().trim(),
                                  codeInput.getText().toString().trim(), UserManager.VerifyCodeType.COMMON);
    }

    /**
     * Runs after the code has been verified, and does what the current mode needs next.
     */
    private void proceedToNextStep() {
        switch (state) {
            case BIND:
                accountManager.bindPhone(phoneInput.getText().toString().trim(),
                                         codeInput.getText().toString().trim(),
                                         passwordInput.getText().toString());
                break;

            case CHANGE_PHONE_CHECK_AUTH: {
                // Without a password there is nothing more to check, so this moves straight to the
                // new-phone step. That matches what the password-check success message does.
                if (passwordLayout.getVisibility() == View.VISIBLE) {
                    accountManager.checkPassword(passwordInput.getText().toString());
                } else {
                    dismissLoading();
                    commitButton.setEnabled(true);
                    // Saved here so that pressing back from the next step can refill these fields.
                    savedCode = codeInput.getText().toString().trim();
                    savedPassword = passwordInput.getText().toString();
                    setupNewPhoneMode();
                }
                break;
            }

            case CHANGE_PHONE: {
                accountManager.changeBindPhone(phoneInput.getText().toString().trim(),
                                               passwordInput.getText().toString());
                break;
            }

            default:
                break;
        }
    }

    private enum BindState {
        BIND,
        CHANGE_PHONE_CHECK_AUTH,
        CHANGE_PHONE,
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 发送验证码成功
                case 700016: {
                    dismissLoading();

                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }

                    // The timer is a daemon, so it will not keep the process alive. A delay of 0
                    // makes the first tick show 60 at once. The button then counts down once a
                    // second and comes back after about 61 ticks.
                    countdownTimer = new Timer(true);
                    countdownTask = new CountdownTask();
                    countdownTask.remainingSeconds = 60;

                    countdownTimer.schedule(countdownTask, 0, 1000);

                    switch (state) {
                        case BIND:
                        case CHANGE_PHONE_CHECK_AUTH:
                            sentPhone = null;
                            break;

                        case CHANGE_PHONE:
                            newSentPhone = null;
                            break;

                        default:
                            break;
                    }

                    hideKeyboardOrFocus(codeInput);
                    break;
                }

                // 发送验证码失败
                case 700017: {
                    dismissLoading();

                    switch (state) {
                        case BIND:
                        case CHANGE_PHONE_CHECK_AUTH:
                            sentPhone = null;
                            break;

                        case CHANGE_PHONE:
                            newSentPhone = null;
                            break;

                        default:
                            break;
                    }

                    ToastUtils.showToast(R.string.alert_code_send_failed);
                    break;
                }

                // 验证码校验成功
                case 700018: {
                    proceedToNextStep();
                    break;
                }

                // 验证码错误
                case 700019: {
                    // Errors carry an Integer code that ErrorMessage turns into text, with the
                    // given string as the fallback.
                    if (msg.obj instanceof Integer) {
                        dismissLoading();
                        commitButton.setEnabled(false);
                        ToastUtils.showToast(new AccountErrorInfo((Integer) msg.obj, BindPhoneActivity.this)
                                             .getErrorMessage(R.string.alert_verify_code_wrong));
                    }

                    break;
                }

                // 绑定手机号成功
                case 700033: {
                    dismissLoading();
                    ToastUtils.showToast(R.string.third_party_account_bind_success);
                    finish();

                    break;
                }

                // 绑定手机号失败
                case 700034: {
                    if (msg.obj instanceof Integer) {
                        dismissLoading();

                        int code = ((Integer) msg.obj);

                        // This code gets its own "already bound" message instead of the generic
                        // failure text.
                        if (code == 2000011) {
                            ToastUtils.showToast(String.format(getString(R.string.alert_info_account_alread_binded),
                                                       getString(R.string.phone_num_input_hint)));
                        } else {
                            AccountErrorInfo errorMessage = new AccountErrorInfo(code, BindPhoneActivity.this);
                            ToastUtils.showToast(errorMessage.getErrorMessage(R.string.third_party_account_bind_fail));
                        }
                    }

                    break;
                }

                // 更换绑定手机成功
                case 700035: {
                    dismissLoading();
                    ToastUtils.showToast(R.string.alert_info_change_bind_phone_complete);
                    finish();

                    break;
                }

                // 更换绑定手机失败
                case 700036: {
                    if (msg.obj instanceof Integer) {
                        dismissLoading();

                        int code = ((Integer) msg.obj);

                        if (code == 2000011) {
                            ToastUtils.showToast(String.format(getString(R.string.alert_info_account_alread_binded),
                                                       getString(R.string.phone_num_input_hint)));
                        } else {
                            AccountErrorInfo errorMessage = new AccountErrorInfo(code, BindPhoneActivity.this);
                            ToastUtils.showToast(errorMessage.getErrorMessage(R.string.alert_error_info_unknow_error));
                        }
                    }

                    break;
                }

                // 身份验证成功
                case 700037: {
                    dismissLoading();
                    // Identity confirmed: the current code and password are saved for the back
                    // action, then the form switches to entering the new phone.
                    commitButton.setEnabled(true);
                    savedCode = codeInput.getText().toString().trim();
                    savedPassword = passwordInput.getText().toString();
                    setupNewPhoneMode();
                    break;
                }

                // 身份验证失败
                case 700038: {
                    if (msg.obj instanceof Integer) {
                        dismissLoading();

                        int code = ((Integer) msg.obj);
                        AccountErrorInfo errorMessage = new AccountErrorInfo(code, BindPhoneActivity.this);
                        ToastUtils.showToast(errorMessage.getErrorMessage(R.string.alert_info_account_password_incorrect));
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Runs on the timer's own thread, so every view change is posted to the UI thread. When it
     * reaches 0 it re-enables get-code and stops its own timer.
     */
    private class CountdownTask extends TimerTask {
        private int remainingSeconds;

        @Override
        public void run() {
            if (remainingSeconds == 0) {
                getCodeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText(R.string.get_verify_code);
                    }
                });

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            } else {
                getCodeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        getCodeButton.setText(String.format(getString(R.string.time_countdown),
                                                            remainingSeconds));
                    }
                });
                // Decremented after the post, so the displayed value is read whenever the posted
                // runnable runs.
                remainingSeconds--;
            }
        }
    }
}
