/*
 * Lets the user withdraw wallet balance to WeChat. An amount typed on an in-app number keyboard is
 * checked against the balance, the allowed range and the remaining withdraw count, and the button
 * then starts a WeChat OAuth login. The login yields an openid and nickname, after which a
 * payment-password fragment is shown; the entered password triggers creation of a trade order
 * through WalletManager. WithdrawHandler then follows the order through the manager's messages:
 * once creation is reported it pays the order with the saved password, and on the pay-stage
 * messages it finishes with RESULT_OK or shows an error. Fields openId, nickName, payPassword and
 * tradeOrder carry state between these asynchronous steps.
 */
package com.sysato.me.ui.activity.wallet;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;
import cn.intracircle.cnt.wxapi.WxInstallChecker;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.wallet.BonusProduct;
import com.sysato.me.wallet.TradeOrder;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.wallet.WalletOrderFactory;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.InputHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.AlertDialogBuilder;
import com.sysato.me.ui.view.AlertDialogBuilder.OnDialogClickListener;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.keyboard.NumberKeyboardView;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;

import java.util.Map;

public class WalletWithdrawActivity extends WZActivity implements View.OnClickListener {

    private NavBarView             navBar;
    private EditText               amountInput;
    private View                   amountAlertLayout;
    private TextView               amountAlertText;
    private TextView               timesAlertText;
    private TextView               withdrawButton;
    private NumberKeyboardView     keyboardView;
    private WalletPaymentView      paymentView;
    private WalletManager          walletManager;
    /**
     * The order this screen created. Handler messages are matched against its order id, then its
     * trade number, so messages about other orders are ignored.
     */
    private TradeOrder             tradeOrder;
    private UMSocialService        socialService;
    /**
     * Filled by loadWechatInfo and read when the password callback creates the order; nickName
     * stays null if the platform info has no nickname.
     */
    private String                 openId;
    private String                 nickName;
    /**
     * Kept from the password fragment until the order-creation message arrives, where it is passed
     * to payTradeOrder.
     */
    private String                 payPassword;
    private WithdrawHandler        withdrawHandler;
    private TextWatcher            amountWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wallet_withdraw);

        this.withdrawHandler = new WithdrawHandler();
        this.walletManager = WalletManager.getInstance();
        // Registered before any request so the handler receives wallet and order messages; removed
        // again in onDestroy.
        this.walletManager.addListener(withdrawHandler);

        // clearLoadingState must come before initViews, because it builds amountWatcher, which
        // initViews attaches to the amount field.
        this.clearLoadingState();
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are drawn from the manager's current values first, and drawn again whenever the
        // handler receives 1000001.
        this.refreshViews();
        this.walletManager.refreshWallet();
    }

    @Override
    protected void onDestroy() {
        this.walletManager.removeListener(withdrawHandler);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.tv_wallet_withdraw_btn:
            onWithdrawClick();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the password fragment is added, Back closes it instead of leaving the screen.
        if (paymentView.isAdded()) {
            paymentView.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result of the WeChat SSO login started in startWechatAuth to the social
        // service's handler for that request code; request codes without a handler are ignored
        // here.
        UMSsoHandler ssoHandler = this.socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void clearLoadingState() {
        ShareHelper helper = new ShareHelper();
        // The same social service serves both the OAuth step and the user-info request.
        this.socialService = helper.getLoginService(this);
        
        this.amountWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean enabled = false;

                // With no withdrawals left, the button stays disabled whatever is typed, and the
                // alert is left as it was.
                if (walletManager.getWithdrawTimes() <= 0) {
                    withdrawButton.setEnabled(enabled);
                    return;
                }

                String amountString = s.toString().trim();
                if (amountString.length() <= 0) {
                    amountAlertLayout.setVisibility(View.GONE);
                    withdrawButton.setEnabled(enabled);
                    return;
                }

                // The rules apply in order. An amount with 0 < fen <= balance is enabled.
                // Otherwise, fen <= balance means a zero or unparsable amount and shows the
                // min/max alert, while fen > balance shows the balance hint. An amount within the
                // balance but outside the min/max range is disabled with the min/max alert.
                // Example, with a balance of 5000 fen and a minimum of 100 fen: "60" gives 6000 >
                // 5000, so the balance hint shows; "0.5" gives 50 < 100, so the min/max alert
                // shows.
                long amountFen = getAmountFen();

                enabled = amountFen > 0 && amountFen <= walletManager.getAmountFen();
                if (!enabled) {
                    amountAlertLayout.setVisibility(View.VISIBLE);

                    String amountText = null;
                    if (amountFen <= walletManager.getAmountFen()) {
                        amountText = String.format(getString(R.string.wallet_withdraw_amount_alert),
                                (int) walletManager.getWithdrawMinYuan(), (int) walletManager.getWithdrawMaxYuan());
                    } else {
                        amountText = String.format(getString(R.string.wallet_withdraw_input_hint), walletManager.getAmountYuan());
                    }
                    amountAlertText.setText(amountText);
                    
                } else if (enabled && (amountFen < walletManager.getWithdrawMinFen() || amountFen > walletManager.getWithdrawMaxFen())) {
                    enabled = false;
                    amountAlertLayout.setVisibility(View.VISIBLE);
                    amountAlertText.setText(String.format(getString(R.string.wallet_withdraw_amount_alert), 
                        (int) walletManager.getWithdrawMinYuan(), (int) walletManager.getWithdrawMaxYuan()));
                    
                } else {
                    amountAlertLayout.setVisibility(View.GONE);
                }

                withdrawButton.setEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    private void initViews() {
        // The password fragment is built once and shown later, after the WeChat info loads or when
        // the user retries after a password error.
        paymentView = (WalletPaymentView) Fragment.instantiate(this, WalletPaymentView.class.getName());
        paymentView.setPasswordCallback(new WalletPaymentView.PasswordCallback() {
            @Override
            public void onPasswordInput(String password) {
                // Empty passwords are ignored. Otherwise the password is kept for the pay step,
                // and order creation starts with the openId and nickName already loaded.
                if (!TextUtils.isEmpty(password)) {
                    payPassword = password;
                    createTradeOrder(openId, nickName);
                }
            }
        });

        this.navBar = (NavBarView) this.findViewById(R.id.nbv_wallet_withdraw);
        this.navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.amountInput = (EditText) this.findViewById(R.id.et_wallet_withdraw_amount);
        InputHelper.setDecimalFilter(this.amountInput, 2, 7);

        // The system soft input is suppressed; the NumberKeyboardView takes its place and is shown
        // and hidden by the focus listener.
        InputHelper.disableSoftInput(this.amountInput, this);
        InputHelper.addDecimalWatcher(this.amountInput);

        this.amountInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is consumed (the method returns true), so the EditText never handles
                // touches itself; a touch only moves focus here, hiding the keyboard first.
                if (!amountInput.isFocused()) {
                    hideKeyboard();
                    amountInput.requestFocus();
                }
                return true;
            }
        });
        this.amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    keyboardView.setEditText(amountInput);
                    keyboardView.setStyle(NumberKeyboardView.KeyboardStyle.DOUBLE);

                    // The number keyboard appears after a 150 ms delay rather than at once; losing
                    // focus hides it immediately.
                    amountInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            keyboardView.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    keyboardView.setVisibility(View.GONE);
                }
            }
        });
        this.amountInput.addTextChangedListener(amountWatcher);

        this.amountAlertLayout = this.findViewById(R.id.ll_wallet_withdraw_amount_alert);
        this.amountAlertLayout.setVisibility(View.GONE);

        this.amountAlertText = (TextView) this.findViewById(R.id.tv_wallet_withdraw_amount_alert);

        this.timesAlertText = (TextView) this.findViewById(R.id.tv_wallet_withdraw_times_alert);

        this.withdrawButton = (TextView) this.findViewById(R.id.tv_wallet_withdraw_btn);
        // Stays disabled until amountWatcher finds a valid amount.
        this.withdrawButton.setEnabled(false);
        this.withdrawButton.setOnClickListener(this);

        this.keyboardView = (NumberKeyboardView) this.findViewById(R.id.wallet_withdraw_num_keyboard);
        ViewGroup.LayoutParams params = this.keyboardView.getLayoutParams();
        // The keyboard height is a third of the screen height, for example 640 px on a 1920 px
        // screen.
        params.height = DisplayUtils.getScreenHeight(this) / 3;
        this.keyboardView.setLayoutParams(params);

        // Clearing and then requesting focus lets the focus listener run on start, so the number
        // keyboard is attached and shown.
        this.amountInput.clearFocus();
        this.amountInput.requestFocus();
    }

    private void refreshViews() {
        this.amountInput.setHint(String.format(getString(R.string.wallet_withdraw_input_hint),
                this.walletManager.getAmountYuan()));
        this.amountAlertText.setText(String.format(getString(R.string.wallet_withdraw_amount_alert),
                (int) this.walletManager.getWithdrawMinYuan(), (int) this.walletManager.getWithdrawMaxYuan()));

        String times = String.valueOf(this.walletManager.getWithdrawTimes());

        String templateString = String.format(getString(R.string.wallet_withdraw_count_alert),
                this.walletManager.getWithdrawTimes());
        SpannableStringBuilder builder = new SpannableStringBuilder(templateString);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(getResources().getColor(
                R.color.main_theme_orange_color));
        // Only the first occurrence of the count's digits in the formatted text is coloured. For
        // example, with 3 left, the first "3" is coloured; if the digits are not found, no span is
        // set.
        int start = templateString.indexOf(String.valueOf(times));
        if (start >= 0) {
            builder.setSpan(foregroundSpan, start, start + String.valueOf(times).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        this.timesAlertText.setText(builder);
    }

    /**
     * Parses the trimmed text as yuan and rounds it to fen: "12.34" gives 1234, and Math.round
     * absorbs floating-point error in the product. Empty or unparsable text throws
     * NumberFormatException inside the method and yields 0.
     */
    private long getAmountFen() {
        String amountString = this.amountInput.getText().toString().trim();

        long amountFen = 0;
        try {
            amountFen = Math.round(Double.valueOf(amountString) * 100);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return amountFen;
    }

    private void onWithdrawClick() {
        // The OAuth step needs WeChat installed; without it only a toast is shown.
        if (!WxInstallChecker.isInstalled(this)) {
            ToastUtils.showToast(R.string.third_party_no_wechat_app);
        } else {
            // Focus moves to the nav bar title before login. If the amount field loses focus, its
            // listener hides the number keyboard.
            this.navBar.requestTitleFocus();
            this.startWechatAuth();
        }
    }

    private void createTradeOrder(String openId, String nickName) {
        this.showLoading();

        // Reads the field again at this point. The amount in fen becomes a split bonus product
        // from the cashier, and the order is built with 1 and a user JSON made from the WeChat
        // openid and nickname.
        BonusProduct product = walletManager.getCashier().createSplitBonus(getAmountFen());

        WalletOrderFactory factory = walletManager.getSettings();
        this.tradeOrder = factory.createOrder(product, 1, factory.buildUserJson(openId, nickName));

        // The handler's 1000006 case continues with payment for a matching order, and its 1000007
        // case shows an error for it.
        this.walletManager.createTradeOrder(tradeOrder);
    }

    private void startWechatAuth() {
        // Loading stays visible until the WeChat auth UI starts, fails or is cancelled; on
        // completion the user-info request follows.
        this.showLoading();

        this.socialService.doOauthVerify(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA arg0) {
                if (SHARE_MEDIA.WEIXIN.equals(arg0)) {
                    dismissLoading();
                }
            }

            @Override
            public void onError(SocializeException arg0, SHARE_MEDIA arg1) {
                dismissLoading();
            }

            @Override
            public void onComplete(Bundle arg0, SHARE_MEDIA arg1) {
                loadWechatInfo();
            }

            @Override
            public void onCancel(SHARE_MEDIA arg0) {
                dismissLoading();
            }
        });
    }

    private void loadWechatInfo() {
        this.socialService.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(int status, Map<String, Object> info) {
                // Only a 200 status with a non-null map counts. A map without openid dismisses
                // loading with no message, while other failures also show a login-failed toast.
                if (status == 200 && info != null) {
                    if (!info.containsKey("openid")) {
                        dismissLoading();
                    } else {
                        openId = info.get("openid").toString();
                        if (info.containsKey("nickname")) {
                            nickName = info.get("nickname").toString();
                        }

                        paymentView.show(getSupportFragmentManager());
                    }
                } else {
                    dismissLoading();
                    ToastUtils.showToast(getResources().getString(R.string.login_failed));
                }
            }
        });
    }

    /**
     * Retry reopens the password fragment, and a newly entered password runs createTradeOrder
     * again, building a new order.
     */
    private void showPasswordError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitleText(getString(R.string.trade_status_pay_failed));
        builder.setContent(getString(R.string.alert_info_error_pwd_incorrect));
        builder.setLeftText(getString(R.string.common_cancel));
        builder.setLeftListener(new OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.setRightText(getString(R.string.common_retry));
        builder.setRightListener(new OnDialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                paymentView.show(getSupportFragmentManager());
            }
        });
        builder.show();
    }

    /**
     * Built in onCreate on the main thread. Each order case first checks the message's order
     * against tradeOrder.
     */
    private class WithdrawHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // Redraws the hint, limits and remaining count from the manager.
            case 1000001:
                refreshViews();
                break;

            case 1000006:
                if (msg.obj instanceof TradeOrder) {
                    TradeOrder orderInfo = (TradeOrder) msg.obj;
                    // Matched by order id. The stored order is replaced with the message's copy,
                    // and the later cases compare against that copy's trade number.
                    if (orderInfo != null && tradeOrder != null && tradeOrder.getOrderId().equals(orderInfo.getOrderId())) {
                        tradeOrder = orderInfo;
                        // Payment uses the password saved from the fragment; loading stays visible
                        // until a pay-stage message for this trade arrives.
                        walletManager.payTradeOrder(orderInfo, payPassword);
                    }
                }

                break;

            case 1000007:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    // The Bundle carries the order under trade_order and an error_code that
                    // defaults to -1.
                    TradeOrder orderInfo = (TradeOrder) bundle.getSerializable("trade_order");
                    if (orderInfo != null && tradeOrder != null && tradeOrder.getOrderId().equals(orderInfo.getOrderId())) {
                        dismissLoading();

                        int errorCode = bundle.getInt("error_code", -1);
                        ToastUtils.showToast(new PaymentErrorInfo(errorCode, WalletWithdrawActivity.this)
                                .getErrorMessage(R.string.alert_info_error_create_order_failed));
                    }
                }
                break;

            case 1000010:
                if (msg.obj instanceof TradeOrder) {
                    TradeOrder orderInfo = (TradeOrder) msg.obj;
                    if (orderInfo != null && tradeOrder != null && tradeOrder.getTradeNo().equals(orderInfo.getTradeNo())) {
                        dismissLoading();

                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;

            case 1000011:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    TradeOrder orderInfo = (TradeOrder) bundle.getSerializable("trade_order");
                    if (orderInfo != null && tradeOrder != null && tradeOrder.getTradeNo().equals(orderInfo.getTradeNo())) {
                        dismissLoading();

                        int errorCode = bundle.getInt("error_code", -1);
                        // 2120007 is handled like the 1000010 case, closing with RESULT_OK.
                        // 2000004 offers a password retry, and any other code gets a dialog with
                        // the message from PaymentErrorInfo.
                        if (errorCode == 2120007) {
                            setResult(RESULT_OK);
                            finish();

                        } else if (errorCode == 2000004) {
                            showPasswordError();

                        } else {
                            String errorMsg = new PaymentErrorInfo(errorCode, WalletWithdrawActivity.this)
                                    .getErrorMessage(R.string.alert_info_error_order_pay_failed);
                            AlertDialogBuilder builder = new AlertDialogBuilder(WalletWithdrawActivity.this);
                            builder.setTitleText(getString(R.string.trade_status_pay_failed));
                            builder.setContent(errorMsg);
                            builder.show();
                        }
                    }
                }

                break;
            }
        }
    }

}
