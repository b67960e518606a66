/*
 * Lets the user top up the wallet balance by WeChat Pay for an amount typed on a custom number
 * keyboard. A text watcher enables the submit button only for amounts in range. startPay reuses or
 * builds an order, has the wallet manager create it on the server if it has no trade number yet,
 * and then asks for payment parameters. Replies come back as messages to TopUpMessageHandler,
 * which hands the parameters to WxPayHelper. A broadcast receiver picks up the WeChat result, and
 * on success the order is queried again; only a PAID status refreshes the wallet and closes the
 * screen. The shared field tradeOrder ties these steps together, and each message is acted on only
 * when it matches that order.
 */
package com.sysato.me.ui.activity.wallet;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;
import cn.intracircle.cnt.wxapi.WXPayReceiver;
import cn.intracircle.cnt.wxapi.WxInstallChecker;
import cn.intracircle.cnt.wxapi.WxPayHelper;
import cn.intracircle.cnt.wxapi.WxPayParams;

import com.sysato.me.wallet.BonusProduct;
import com.sysato.me.wallet.ThirdPartyPay;
import com.sysato.me.wallet.TradeOrder;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.InputHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.keyboard.NumberKeyboardView;
import com.sysato.me.util.ToastUtils;

public class WalletTopUpBalanceActivity extends WZActivity implements View.OnClickListener {

    private EditText amountEdit;
    private TextView submitButton;

    private WalletManager walletManager;
    /**
     * The pending order. It is null until the first submit and reused while the amount stays the
     * same. The handler replaces it with the server's copies, which carry the trade number.
     */
    private TransactionInfo tradeOrder;

    private WxPayHelper wxPayHelper;
    private WXPayReceiver wxPayReceiver;
    /**
     * Holds the last payment parameters received for tradeOrder.
     */
    private WalletTradeBase payParams;

    private NumberKeyboardView numberKeyboard;
    private TextWatcher amountWatcher;

    /**
     * Registered with the wallet manager in onCreate and removed in onDestroy, so replies stop
     * reaching a destroyed screen.
     */
    private TopUpMessageHandler tradeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_top_up);

        tradeHandler = new TopUpMessageHandler();
        walletManager = WalletManager.getInstance();
        walletManager.addListener(tradeHandler);

        wxPayReceiver = new WXPayReceiver(new WXPayReceiver.PayResultCallback() {
            @Override
            public void onPayResult(int result) {
                // 置空pay id，保证只接收一次。
                wxPayReceiver.setTransaction(null);
                // A result of 0 does not finish the screen directly; onPayConfirmed asks the
                // server for the order status first. Any result other than 0 or -2 shows the
                // failure toast.
                switch (result) {
                case 0:
                    onPayConfirmed();
                    break;
                case -2:
                    // cancelled by the user: no message
                    break;
                default:
                    ToastUtils.showToast(R.string.trade_status_pay_failed);
                    break;
                }
            }
        });
        // Only broadcasts with this exact action reach the receiver.
        IntentFilter intentFilter = new IntentFilter("wechat_pay_result");
        registerReceiver(wxPayReceiver, intentFilter);

        initHelpersAndWatcher();
        initViews();
    }

    @Override
    protected void onDestroy() {
        walletManager.removeListener(tradeHandler);
        // unregisterReceiver throws if the receiver is not registered; the exception is printed so
        // the rest of teardown still runs.
        try {
            unregisterReceiver(wxPayReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // //////////////////////////////////////////////////////////////////////
    // UI Handler

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.tv_wallet_top_up_btn:
            startPay();
            break;
        default:
            break;
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // private methods

    private void initHelpersAndWatcher() {
        wxPayHelper = new WxPayHelper(this);

        amountWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Parsed again on every change. Empty or unparseable text such as "" or "." throws
                // NumberFormatException, leaving amountFen at 0 and the button disabled.
                String amountStr = cs.toString().trim();
                int amountFen = 0;
                try {
                    double amountYuan = Double.valueOf(amountStr);
                    amountFen = (int) (amountYuan * 100);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Enabled only for 1 to 999999 fen. For example, "0.5" gives 50 and enables it,
                // while "10000" gives 1000000 and disables it. The int cast truncates, unlike
                // getAmountFen, which rounds.
                submitButton.setEnabled(amountFen > 0 && amountFen < 1000000);
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable cs) {
            }
        };
    }

    private void initViews() {
        NavBarView navBar = (NavBarView) findViewById(R.id.nbv_wallet_top_up);
        navBar.setBackBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 金额输入框
        amountEdit = (EditText) findViewById(R.id.et_wallet_top_up_amount);
        InputHelper.setDecimalFilter(amountEdit, 2, 7);
        InputHelper.disableSoftInput(amountEdit, this);
        InputHelper.addDecimalWatcher(amountEdit);
        // Returning true consumes every touch, so the field never handles touches itself. A touch
        // while unfocused calls hideKeyboard and requests focus, which lets the focus listener
        // show the number keyboard.
        amountEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!amountEdit.isFocused()) {
                    hideKeyboard();
                    amountEdit.requestFocus();
                }
                return true;
            }
        });
        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, the keyboard is bound to this field in DOUBLE style and made visible
                // after 150 ms; losing focus hides it at once.
                if (hasFocus) {
                    numberKeyboard.setEditText(amountEdit);
                    numberKeyboard.setStyle(NumberKeyboardView.KeyboardStyle.DOUBLE);
                    amountEdit.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            numberKeyboard.setVisibility(View.VISIBLE);
                        }
                    }, 150);
                } else {
                    numberKeyboard.setVisibility(View.GONE);
                }
            }
        });
        amountEdit.addTextChangedListener(amountWatcher);

        submitButton = (TextView) findViewById(R.id.tv_wallet_top_up_btn);
        // Starts disabled, since the field is empty, and stays so until the watcher sees a valid
        // amount.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(this);

        numberKeyboard = (NumberKeyboardView) findViewById(R.id.wallet_top_up_num_keyboard);
        ViewGroup.LayoutParams params = numberKeyboard.getLayoutParams();
        // The keyboard is one third of the screen height, matching the payment pop-up.
        params.height = DisplayUtils.getScreenHeight(this) / 3;
        numberKeyboard.setLayoutParams(params);

        // numberKeyboard must already be assigned here because the focus listener uses it.
        // Clearing focus before requesting it makes the focus change fire even if the field was
        // already focused, so the keyboard shows when the screen opens.
        amountEdit.clearFocus();
        amountEdit.requestFocus();
    }

    /**
     * Returns 0 for empty or unparseable text instead of throwing.
     */
    private double getAmountYuan() {
        String dollar = amountEdit.getText().toString().trim();
        double dollarValue = 0;
        try {
            if (!TextUtils.isEmpty(dollar)) {
                dollarValue = Double.valueOf(dollar);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return dollarValue;
    }

    private long getAmountFen() {
        double amountYuan = getAmountYuan();
        // round, since e.g. 0.29 * 100 is slightly below 29
        return Math.round(amountYuan * 100);
    }

    private void startPay() {

        // Without WeChat installed, only a toast is shown and no order is created or reused.
        if (!WxInstallChecker.isInstalled(this)) {
            ToastUtils.showToast(R.string.third_party_no_wechat_app);
            return;
        }

        long amountFen = getAmountFen();
        // A new order is built when none exists or the amount changed. For example, submitting 50
        // fen and then 80 fen replaces the order, while tapping again at 50 reuses it.
        if (tradeOrder == null || tradeOrder.getAmountFen() != amountFen) {
            BonusProduct product = walletManager.getCashier().createNormalBonus(getAmountFen());
            tradeOrder = walletManager.getSettings().createOrder(product, 1);
        }

        // 创建订单
        if (TextUtils.isEmpty(tradeOrder.getTradeNo())) {
            // An order without a trade number has not been created on the server yet. The 1000006
            // reply then calls payOrder, while an order that already has a trade number goes
            // straight to payment.
            showLoading();
            walletManager.createTradeOrder((TradeOrder) tradeOrder);
        } else {
            payOrder();
        }
    }

    private void payOrder() {
        showLoading();
        // The reply arrives as message 1000028 with the payment parameters, or as 1000029 on
        // failure.
        walletManager.startTradeOrderPayment((TradeOrder) tradeOrder, TradeConstants.PayChannel.WECHAT);
    }

    private void onPayConfirmed() {
        showLoading();
        // The status comes back as message 1000008, or 1000009 on failure.
        walletManager.queryTradeOrder((TradeOrder) tradeOrder);
    }

    // //////////////////////////////////////////////////////////////////////
    // Message handler

    private class TopUpMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Every branch checks the message's order against tradeOrder: by order id when the
            // order is created, by trade number afterwards. Messages for other orders are ignored
            // and leave the loading indicator up.
            switch (msg.what) {
            case 1000006: // order created
                if (msg.obj instanceof TradeOrder) {
                    TradeOrder order = (TradeOrder) msg.obj;
                    if (order != null && tradeOrder != null && tradeOrder.getOrderId().equals(order.getOrderId())) {
                        // Swapping in the server copy gives tradeOrder its trade number, which the
                        // later branches compare against.
                        tradeOrder = order;
                        payOrder();
                    }
                }
                break;
            case 1000007: // order creation failed
                if (msg.obj instanceof Bundle) {
                    Bundle data = (Bundle) msg.obj;
                    TradeOrder order = (TradeOrder) data.getSerializable("trade_order");
                    if (order != null && tradeOrder != null && tradeOrder.getOrderId().equals(order.getOrderId())) {
                        dismissLoading();
                        // The error code defaults to -1 when the bundle lacks it. PaymentErrorInfo
                        // turns it into the toast text, given the create-order failure string.
                        int errorCode = data.getInt("error_code", -1);
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, WalletTopUpBalanceActivity.this);
                        String errorMsg = errorInfo.getErrorMessage(R.string.alert_info_error_create_order_failed);
                        ToastUtils.showToast(errorMsg);
                    }
                }
                break;
            case 1000008: // order status queried
                if (msg.obj instanceof TradeOrder) {
                    TradeOrder order = (TradeOrder) msg.obj;
                    if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                        dismissLoading();
                        // Only PAID refreshes the wallet and finishes; any other status just hides
                        // the loading and leaves the screen open for another try.
                        if (order.getStatus() == TradeConstants.TradeStatus.PAID) {
                            walletManager.refreshWallet();
                            finish();
                        }
                    }
                }
                break;
            case 1000009: // order query failed
                if (msg.obj instanceof Bundle) {
                    Bundle data = (Bundle) msg.obj;
                    TradeOrder order = (TradeOrder) data.getSerializable("trade_order");
                    if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                        dismissLoading();
                        int errorCode = data.getInt("error_code", -1);
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, WalletTopUpBalanceActivity.this);
                        String errorMsg = errorInfo.getErrorMessage(R.string.alert_info_error_order_pay_failed);
                        ToastUtils.showToast(errorMsg);
                    }
                }
                break;
            case 1000028: // third-party pay parameters created
                if (msg.obj instanceof Bundle) {
                    Bundle data = (Bundle) msg.obj;
                    TradeOrder order = (TradeOrder) data.getSerializable("trade_order");
                    if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                        dismissLoading();
                        payParams = (ThirdPartyPay) data.getSerializable("3rd_pay_params");
                        if (payParams.getStatus() == TradeConstants.PayChannel.WECHAT) {
                            WxPayParams wxParams = payParams.getPayType();
                            // The transaction is set on the receiver before WeChat is launched;
                            // the receiver's callback clears it again, so each pay attempt is
                            // handled once.
                            wxPayReceiver.setTransaction(wxParams.transaction);
                            wxPayHelper.pay(payParams.getPayType());
                        }
                    }
                }
                break;
            case 1000029: // third-party pay parameters failed
                if (msg.obj instanceof Bundle) {
                    Bundle data = (Bundle) msg.obj;
                    TradeOrder order = (TradeOrder) data.getSerializable("trade_order");
                    if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                        dismissLoading();
                        int errorCode = data.getInt("error_code", -1);
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, WalletTopUpBalanceActivity.this);
                        String errorMsg = errorInfo.getErrorMessage(R.string.alert_info_error_order_pay_failed);
                        ToastUtils.showToast(errorMsg);
                    }
                }
                break;
            default:
                break;
            }
        }
    }
}
