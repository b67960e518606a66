/*
 * Entry screen for payment password options. One row opens ChangePaymentPasswordActivity; the
 * other opens either the phone-binding flow or ResetPaymentPasswordActivity. Clicks are wired once
 * in onCreate, while refreshViews runs in every onResume, so row visibility and the label follow
 * WalletManager.isPayPwdInited again when the user comes back from those screens.
 */
package com.sysato.me.ui.activity.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.setting.BindPhoneActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;

public class PaymentPasswordActivity extends WZActivity implements View.OnClickListener {

    private WalletManager paymentManager;

    private NavBarView navBar;

    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        setContentView(R.layout.activity_payment_password);

        paymentManager = WalletManager.getInstance();

        // Must follow setContentView, since it looks up views in that layout.
        clearLoadingState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate, so this covers the first display as well as each return.
        refreshViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_payment_password_set_pwd_layout: {
                startActivity(new Intent(this, ChangePaymentPasswordActivity.class));
                break;
            }
            case R.id.ll_payment_password_reset_pwd_layout: {
                // With no bound phone the user is sent to bind one first, and the extra tells
                // BindPhoneActivity which flow started it.
                if (!AccountManager.getInstance().getCurrentUser().isPhoneBinded()) {
                    Intent intent = new Intent(this, BindPhoneActivity.class);
                    intent.putExtra("bind_from", BindPhoneActivity.BindFrom.RESET_PAYMENT_PASSWORD);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(this, ResetPaymentPasswordActivity.class));
                }
                break;
            }
            default:
                break;
        }
    }

    private void clearLoadingState() {
        navBar = (NavBarView) findViewById(R.id.set_payment_password_nav_bar);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.ll_payment_password_set_pwd_layout).setOnClickListener(this);
        findViewById(R.id.ll_payment_password_reset_pwd_layout).setOnClickListener(this);
    }

    private void refreshViews() {
        // When isPayPwdInited is false, the change row is GONE and the other row reads as set
        // instead of reset.
        findViewById(R.id.ll_payment_password_set_pwd_layout_container).setVisibility(paymentManager.isPayPwdInited() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_payment_password_reset_pwd)).setText(paymentManager.isPayPwdInited() ?
                R.string.activity_title_reset_payment_password : R.string.activity_title_set_payment_password);
    }

}
