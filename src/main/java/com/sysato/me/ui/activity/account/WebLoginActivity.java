/*
 * Confirms a web login from a scanned QR-code url, which it reads from the intent or saved state.
 * It finishes at once if the url is empty or UrlParams does not recognise it. Otherwise it sends
 * the url's code with sendRegisterCode, and tapping the login button sends it again with
 * sendResetPasswordCode. AccountManager answers through LoginHandler. 700041 returns RESULT_OK and
 * closes the screen, while 700040 and 700042 show an error and turn the button into a retry. Once
 * loginFailed is set, the button only goes back.
 */
package com.sysato.me.ui.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.pinyin.UrlParams;
import com.sysato.me.ui.base.WZActivity;

public class WebLoginActivity extends WZActivity implements View.OnClickListener {

    private TextView errorInfoText;
    private TextView loginButton;

    private UrlParams qrLoginHelper;
    private String loginUrl;

    /**
     * Set on any failure and never cleared, so later taps on the login button go back instead of
     * sending a request.
     */
    private boolean loginFailed;

    private AccountManager accountManager;
    private LoginHandler loginHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_login);

        loginHandler = new LoginHandler();
        accountManager = AccountManager.getInstance();
        accountManager.addListener(loginHandler);

        if (savedInstanceState != null) {
            loginUrl = savedInstanceState.getString("login_url");
        } else {
            loginUrl = this.getIntent().getStringExtra("login_url");
        }

        // Both early exits come after the listener is added, and onDestroy removes it either way.
        if (TextUtils.isEmpty(loginUrl)) {
            this.finish();
        } else {
            qrLoginHelper = new UrlParams(loginUrl);
            if (!qrLoginHelper.isWbQrcodeUrl()) {
                this.finish();
            } else {
                initViews();
                clearLoadingState();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("login_url", loginUrl);
    }

    @Override
    protected void onDestroy() {
        accountManager.removeListener(loginHandler);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_web_login_close: {
                this.onBackPressed();
                break;
            }

            case R.id.tv_web_login_login_btn: {
                if (loginFailed) {
                    this.onBackPressed();
                } else {
                    showLoading();
                    accountManager.sendResetPasswordCode(qrLoginHelper.getCode());
                }

                break;
            }
        }
    }

    /**
     * A url with no code shows the failure text and retry button straight away and contacts no
     * one. Otherwise the code is sent with sendRegisterCode.
     */
    private void clearLoadingState() {
        String code = qrLoginHelper.getCode();

        if (TextUtils.isEmpty(code)) {
            // Invalid login url.
            loginFailed = true;

            errorInfoText.setVisibility(View.VISIBLE);
            errorInfoText.setText(R.string.web_login_error_failed);

            loginButton.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.web_login_retry);
        } else {
            accountManager.sendRegisterCode(code);
        }
    }

    /**
     * The error text and login button use INVISIBLE rather than GONE, so they keep their layout
     * space until a reply or the empty-code path shows them.
     */
    private void initViews() {
        findViewById(R.id.tv_web_login_close).setOnClickListener(this);

        errorInfoText = (TextView) findViewById(R.id.tv_web_login_error_info);
        errorInfoText.setVisibility(View.INVISIBLE);

        loginButton = (TextView) findViewById(R.id.tv_web_login_login_btn);
        loginButton.setVisibility(View.INVISIBLE);
        loginButton.setOnClickListener(this);
    }

    /**
     * Only 700041 and 700042 dismiss the loading indicator, which is shown only before
     * sendResetPasswordCode.
     */
    private class LoginHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Stays -1 when the payload is not an Integer, so the generic failure text is shown.
            int errorCode = -1;

            switch (msg.what) {
                case 700039: {
                    loginButton.setVisibility(View.VISIBLE);
                    break;
                }

                case 700040: {
                    loginFailed = true;
                    loginButton.setVisibility(View.VISIBLE);
                    loginButton.setText(R.string.web_login_retry);

                    errorInfoText.setVisibility(View.VISIBLE);
                    if (msg.obj instanceof Integer) {
                        errorCode = (Integer)msg.obj;
                    }

                    // Two codes get specific QR-code messages and 20000001 gets the no-internet
                    // message; any other code, including -1, falls back to the generic failure
                    // text.
                    if (errorCode == 2000016) {
                        errorInfoText.setText(R.string.web_login_error_qr_code_invalid);
                    } else if (errorCode == 2000019) {
                        errorInfoText.setText(R.string.web_login_error_qr_code_timeout);
                    } else if (errorCode == 20000001) {
                        errorInfoText.setText(R.string.common_no_internet);
                    } else {
                        errorInfoText.setText(R.string.web_login_error_failed);
                    }
                    break;
                }

                case 700041: {
                    dismissLoading();

                    // RESULT_OK tells the starting activity that the web login went through.
                    WebLoginActivity.this.setResult(Activity.RESULT_OK);
                    WebLoginActivity.this.finish();
                    break;
                }

                case 700042: {
                    dismissLoading();

                    loginFailed = true;
                    loginButton.setVisibility(View.VISIBLE);
                    loginButton.setText(R.string.web_login_retry);

                    errorInfoText.setVisibility(View.VISIBLE);
                    if (msg.obj instanceof Integer) {
                        errorCode = (Integer)msg.obj;
                    }

                    // Unlike the 700040 case, this one has no no-internet branch, so 20000001
                    // shows the generic failure text here.
                    if (errorCode == 2000016) {
                        errorInfoText.setText(R.string.web_login_error_qr_code_invalid);
                    } else if (errorCode == 2000019) {
                        errorInfoText.setText(R.string.web_login_error_qr_code_timeout);
                    } else {
                        errorInfoText.setText(R.string.web_login_error_failed);
                    }
                    break;
                }
            }
        }
    }
}
