/*
 * Shows a bottom pop-up where the user enters a payment password on a custom number keyboard.
 * onCreateContent builds the panel and wires the keyboard to the password input view. When the
 * input view reports that the password is complete, the pop-up dismisses itself and hands the
 * password to the registered PasswordCallback. A link under the input reads differently depending
 * on whether a payment password has been set yet. Tapping it opens phone binding or the password
 * reset screen, depending on whether the current user has a bound phone.
 */
package com.sysato.me.ui.activity.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.setting.BindPhoneActivity;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.PopFragment;
import com.sysato.me.ui.view.PaymentPasswordInputView;
import com.sysato.me.ui.view.keyboard.NumberKeyboardView;

public class WalletPaymentView extends PopFragment implements View.OnClickListener {

    /**
     * Called at most once per completed entry, after the pop-up has already been dismissed.
     */
    public interface PasswordCallback {
        public void onPasswordInput(String pwd);
    }

    private TextView setPwdView;
    private NumberKeyboardView numberKeyboard;
    private PaymentPasswordInputView passwordInputView;

    private WalletManager walletManager;
    /**
     * May stay null, in which case a completed password is dropped after the dismiss.
     */
    private PasswordCallback passwordCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        walletManager = WalletManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();

        // setPwdView is assigned only in createContentView, so this is skipped until the content
        // exists; running it on every resume refreshes the hint after returning from the bind or
        // reset screen.
        if (setPwdView != null) {
            int tipTxtId;
            if (walletManager.isPayPwdInited()) {
                tipTxtId = R.string.alert_info_payment_pwd_forget;
            } else {
                tipTxtId = R.string.alert_info_payment_pwd_not_set;
            }
            // The string resources carry HTML markup, so they are parsed rather than set as plain
            // text.
            setPwdView.setText(Html.fromHtml(getString(tipTxtId)));
        }
    }

    @Override
    public void show(FragmentManager fragmentManager) {
        // Every show goes through showWithGravity so the panel always opens at the bottom.
        super.showWithGravity(fragmentManager, Gravity.BOTTOM);
    }

    public void setPasswordCallback(PasswordCallback callback) {
        passwordCallback = callback;
    }

    // //////////////////////////////////////////////////////////////////////
    // UI handler
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_payment_wallet_pay_view_back:
            dismiss();
            break;
        default:
            break;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // private methods

    @Override
    protected View onCreateContent() {
        return createContentView();
    }

    private View createContentView() {

        // 创建payment content view.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.payment_wallet_pay_view, null);
        // Taps on the panel itself reach onClick and fall into its default branch, so they do
        // nothing.
        contentView.setOnClickListener(this);

        // 定义各个元素事件响应.
        View closeView = contentView.findViewById(R.id.iv_payment_wallet_pay_view_back);
        closeView.setOnClickListener(this);

        passwordInputView = (PaymentPasswordInputView) contentView
                .findViewById(R.id.payment_wallet_pay_view_password_input_view);
        passwordInputView.setInputListener(new PaymentPasswordInputView.OnPasswordCompleteListener() {

            @Override
            public void onPasswordComplete() {
                // Dismiss runs first; the password is still read from the input view afterwards
                // and passed on only if a callback is set.
                dismiss();
                if (passwordCallback != null) {
                    passwordCallback.onPasswordInput(passwordInputView.getPassword());
                }
            }
        });

        setPwdView = (TextView) contentView.findViewById(R.id.payment_wallet_pay_view_set_pwd_view);
        setPwdView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigateToResetPassword();
            }
        });

        numberKeyboard = (NumberKeyboardView) contentView.findViewById(R.id.payment_wallet_pay_view_number_keyboard);
        // Keys pressed on the keyboard are written into the password input view.
        numberKeyboard.setEditText(passwordInputView);
        ViewGroup.LayoutParams params = numberKeyboard.getLayoutParams();
        // The keyboard is one third of the screen height, e.g. 1920 px gives 640 px.
        params.height = DisplayUtils.getScreenHeight(getActivity()) / 3;
        numberKeyboard.setLayoutParams(params);

        // Wrapping the content in a RelativeLayout with ALIGN_PARENT_BOTTOM keeps it pinned to the
        // bottom edge at its own wrapped height.
        RelativeLayout wrapLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        wrapLayout.addView(contentView, layoutParams);

        return wrapLayout;
    }

    private void navigateToResetPassword() {
        // Without a bound phone, the user is sent to phone binding; the extra tells that screen
        // the flow came from resetting the payment password.
        if (!AccountManager.getInstance().getCurrentUser().isPhoneBinded()) {
            Intent intent = new Intent(getActivity(), BindPhoneActivity.class);
            intent.putExtra("bind_from", BindPhoneActivity.BindFrom.RESET_PAYMENT_PASSWORD);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ResetPaymentPasswordActivity.class);
            startActivity(intent);
        }
    }

}
