/*
 * Screen for changing the numeric payment password. It has three masked fields (old, new, confirm)
 * that are typed through an in-app NumberKeyboardView bound to whichever field has focus. A single
 * TextWatcher enables the done button once the lengths qualify. Pressing done checks that new and
 * confirm match, shows loading and calls WalletManager.changePayPassword. The outcome arrives as a
 * Message on PasswordHandler, which is registered with WalletManager in onCreate and removed in
 * onDestroy. Focus drives the keyboard: the focused field shows its clear button, becomes the
 * keyboard's target and shows the keyboard, while losing focus hides it.
 */
package com.sysato.me.ui.activity.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.InputHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.keyboard.NumberKeyboardView;
import com.sysato.me.util.ToastUtils;

public class ChangePaymentPasswordActivity extends WZActivity implements View.OnClickListener {

    /**
     * Shared singleton whose listener list holds passwordHandler from onCreate until onDestroy.
     */
    private WalletManager paymentManager;
    private PasswordHandler passwordHandler;

    private NavBarView navBar;

    /**
     * Its visibility decides whether the old password counts toward enabling done; when it is not
     * visible only the new and confirm lengths are checked.
     */
    private LinearLayout oldPwdLayout;

    private EditText oldPwdInput;
    private ImageView oldPwdClearButton;
    private EditText newPwdInput;
    private ImageView newPwdClearButton;
    private EditText confirmPwdInput;
    private ImageView confirmPwdClearButton;

    private TextView doneButton;
    /**
     * One watcher instance is attached to all three inputs, so an edit in any of them re-evaluates
     * all three lengths.
     */
    private TextWatcher textWatcher;

    /**
     * Created GONE and sized at the end of initViews; the null checks in onBackPressed and
     * hideKeyboard cover calls made before it is assigned.
     */
    private NumberKeyboardView keyboard;


    /**
     * Created on the main thread in onCreate, so the no-argument Handler constructor binds it to
     * that thread's Looper and the UI work below runs there. As a non-static inner class it holds
     * a reference to the activity, which is why onDestroy removes it from the singleton
     * WalletManager.
     */
    private class PasswordHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // password change succeeded
                case 1000004: {
                    dismissLoading();
                    ToastUtils.showToast(R.string.alert_info_set_payment_success);
                    // onBackPressed is this class's override: if the number keyboard is still
                    // visible after the 500 ms delay, this call only hides it and the screen stays
                    // open.
                    passwordHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onBackPressed();
                        }
                    }, 500);
                    break;
                }

                // password change failed, obj carries the error code
                case 1000005: {
                    dismissLoading();
                    // If obj is not an Integer, loading is dismissed but no message is shown.
                    if (message.obj instanceof Integer) {
                        int errorCode = (Integer) message.obj;
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, ChangePaymentPasswordActivity.this);
                        // PaymentErrorInfo builds the text from errorCode, with the generic
                        // failure string passed in as well.
                        String msg = errorInfo.getErrorMessage(R.string.alert_info_set_payment_failed);
                        ToastUtils.showToast(msg);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.activity_payment_set_password);

        paymentManager = WalletManager.getInstance();

        passwordHandler = new PasswordHandler();
        // Paired with removeListener in onDestroy; until then WalletManager can deliver results to
        // this handler.
        paymentManager.addListener(passwordHandler);

        // Must run before initViews, which attaches the textWatcher field to each input; in the
        // reverse order a null watcher would be registered.
        clearLoadingState();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the singleton would keep the handler, and through it this activity, after
        // destruction.
        paymentManager.removeListener(passwordHandler);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_payment_set_pwd_input_old_pwd_clear: {
                // Triggers textWatcher; with the old-password row visible, an empty old field
                // disables done.
                oldPwdInput.setText("");
                break;
            }
            case R.id.iv_payment_set_pwd_input_new_pwd_clear: {
                // Drops the new length to 0, so textWatcher disables done.
                newPwdInput.setText("");
                break;
            }
            case R.id.iv_payment_set_pwd_input_confirm_new_pwd_clear: {
                confirmPwdInput.setText("");
                break;
            }
            case R.id.tv_payment_set_pwd_done_btn: {
                submitNewPassword();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the number keyboard shows, back only hides it; a second press leaves the screen.
        if (keyboard != null && keyboard.getVisibility() == View.VISIBLE) {
            hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void hideKeyboard() {
        // Runs the base class's hiding first, then sets the in-app number keyboard GONE.
        super.hideKeyboard();
        if (keyboard != null && keyboard.getVisibility() == View.VISIBLE) {
            keyboard.setVisibility(View.GONE);
        }
    }

    private void clearLoadingState() {

        // Only creates the shared watcher; the views it reads are looked up later in initViews,
        // before any text can change.
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                boolean enableDoneButton = false;
                int oldPwdLength = oldPwdInput.getText().toString().length();
                int newPwdLength = newPwdInput.getText().toString().length();
                int confirmPwdLength = confirmPwdInput.getText().toString().length();

                // Example with the old row visible: old "1", new "123456", confirm "12345" give
                // lengths 1, 6, 5, so done stays disabled until confirm reaches 6. With the row
                // hidden, the old length is ignored.
                if (oldPwdLayout.getVisibility() == View.VISIBLE) {

                    if (oldPwdLength > 0 && newPwdLength >= 6 && confirmPwdLength >= 6) {
                        enableDoneButton = true;
                    }

                } else if (newPwdLength >= 6 && confirmPwdLength >= 6) {
                    enableDoneButton = true;
                }

                // Recomputed from scratch on every change, so shortening any field below its
                // threshold disables the button again.
                doneButton.setEnabled(enableDoneButton);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        };
    }

    private void initViews() {

        navBar = (NavBarView) findViewById(R.id.payment_set_password_nav_bar);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Tapping the empty content area moves focus to the nav bar title and hides the keyboard.
        findViewById(R.id.ll_payment_set_pwd_content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navBar.requestTitleFocus();
                hideKeyboard();
            }
        });

        oldPwdLayout = (LinearLayout) findViewById(R.id.ll_payment_set_pwd_old_pwd_layout);

        oldPwdInput = (EditText) findViewById(R.id.et_payment_set_pwd_input_old_pwd);
        InputHelper.disableSoftInput(oldPwdInput, this);
        // The 6 here matches the minimum length checked in textWatcher and the value formatted
        // into the new-password hint.
        InputHelper.setMaxLength(oldPwdInput, 6);
        InputHelper.setPasswordMask(oldPwdInput, true);
        oldPwdInput.addTextChangedListener(textWatcher);
        // Returning true consumes every touch, so the EditText's own touch handling never runs. A
        // tap on an unfocused field hides the current keyboard and moves focus; a tap on the
        // focused field does nothing.
        oldPwdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!oldPwdInput.isFocused()) {
                    hideKeyboard();
                    oldPwdInput.requestFocus();
                }
                return true;
            }
        });
        oldPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {

                // INVISIBLE rather than GONE keeps the clear button's space, so the row layout
                // does not shift with focus.
                oldPwdClearButton.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);

                // On focus the keyboard is retargeted to this field in integer style and shown 150
                // ms later. The delayed post lands after the field that lost focus has set the
                // keyboard GONE, so the keyboard ends up visible.
                if (focused) {
                    keyboard.setEditText(oldPwdInput);
                    keyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
                    oldPwdInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }
        });
        oldPwdClearButton = (ImageView) findViewById(R.id.iv_payment_set_pwd_input_old_pwd_clear);
        oldPwdClearButton.setOnClickListener(this);

        newPwdInput = (EditText) findViewById(R.id.et_payment_set_pwd_input_new_pwd);
        InputHelper.disableSoftInput(newPwdInput, this);
        InputHelper.setMaxLength(newPwdInput, 6);
        InputHelper.setPasswordMask(newPwdInput, true);
        // String.format receives 6, the same length given for the field's limit.
        newPwdInput.setHint(String.format(getString(R.string.input_hint_set_payment_pwd_new_pwd), 6));
        newPwdInput.addTextChangedListener(textWatcher);
        // Same touch handling as the old-password field.
        newPwdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!newPwdInput.isFocused()) {
                    hideKeyboard();
                    newPwdInput.requestFocus();
                }
                return true;
            }
        });
        // Same focus handling as the old-password field, targeting newPwdInput and its clear
        // button.
        newPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {

                newPwdClearButton.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);

                if (focused) {
                    keyboard.setEditText(newPwdInput);
                    keyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
                    newPwdInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }
        });
        newPwdClearButton = (ImageView) findViewById(R.id.iv_payment_set_pwd_input_new_pwd_clear);
        newPwdClearButton.setOnClickListener(this);

        confirmPwdInput = (EditText) findViewById(R.id.et_payment_set_pwd_input_confirm_new_pwd);
        InputHelper.disableSoftInput(confirmPwdInput, this);
        InputHelper.setMaxLength(confirmPwdInput, 6);
        InputHelper.setPasswordMask(confirmPwdInput, true);
        confirmPwdInput.addTextChangedListener(textWatcher);
        // Same touch handling as the old-password field.
        confirmPwdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (!confirmPwdInput.isFocused()) {
                    hideKeyboard();
                    confirmPwdInput.requestFocus();
                }
                return true;
            }
        });
        // Same focus handling as the old-password field, targeting confirmPwdInput and its clear
        // button.
        confirmPwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {

                confirmPwdClearButton.setVisibility(focused ? View.VISIBLE : View.INVISIBLE);

                if (focused) {
                    keyboard.setEditText(confirmPwdInput);
                    keyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
                    confirmPwdInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }
        });
        confirmPwdClearButton = (ImageView) findViewById(R.id.iv_payment_set_pwd_input_confirm_new_pwd_clear);
        confirmPwdClearButton.setOnClickListener(this);

        doneButton = (TextView) findViewById(R.id.tv_payment_set_pwd_done_btn);
        doneButton.setOnClickListener(this);
        // Starts disabled; only textWatcher enables it.
        doneButton.setEnabled(false);

        keyboard = (NumberKeyboardView) findViewById(R.id.payment_set_pwd_view_number_keyboard);
        // Hidden until an input gains focus.
        keyboard.setVisibility(View.GONE);
        ViewGroup.LayoutParams layoutParams = keyboard.getLayoutParams();
        // A third of the screen height, truncated by integer division: 1920 gives 640, and 1000
        // gives 333.
        layoutParams.height = DisplayUtils.getScreenHeight(this) / 3;
        keyboard.setLayoutParams(layoutParams);
    }

    private void submitNewPassword() {

        String newPassword = newPwdInput.getText().toString();
        String confirmPassword = confirmPwdInput.getText().toString();

        // On a mismatch only a toast is shown: no request is sent and loading is not started.
        if (!newPassword.equals(confirmPassword)) {

            ToastUtils.showToast(R.string.alert_info_confirm_pwd_incorrect);

        } else {

            // The loading shown here is dismissed only when passwordHandler receives code 1000004
            // or 1000005. The old password is sent exactly as typed, which may be empty when its
            // row is hidden.
            navBar.requestTitleFocus();
            showLoading();
            paymentManager.changePayPassword(oldPwdInput.getText().toString(), newPassword);
        }
    }

}
