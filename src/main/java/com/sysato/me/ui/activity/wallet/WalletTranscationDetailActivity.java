/*
 * Shows the details of one trade, taken from saved state or the launching intent, and refreshes it
 * from the server once per creation. onCreate loads the trade and closes the screen if none is
 * found. Each onResume redraws the views from tradeInfo. On the first resume, any pending wallet
 * event and notification for the trade are cleared and a status query is sent.
 * DetailMessageHandler swaps in the server's copy when the trade number matches and redraws, or
 * shows a toast on failure.
 */
package com.sysato.me.ui.activity.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.TradeOrder;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.wallet.WalletNotifier;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;

public class WalletTranscationDetailActivity extends WZActivity {

    private TextView createTimeView;
    private TextView statusView;
    private TextView amountView;
    private ImageView iconView;
    private TextView typeView;
    private TextView productView;
    private TextView paymentTypeView;
    private TextView tradeNoView;
    private View rebateLayout;
    private TextView rebateView;

    /**
     * Set after a successful onCreate and cleared on the first onResume, so the server query runs
     * once rather than on every return to the screen.
     */
    private boolean needsRefresh;
    private WalletManager walletManager;
    /**
     * The trade being shown. The handler replaces it with the server copy, and onSaveInstanceState
     * stores it so a recreated screen starts from the latest data.
     */
    private TransactionInfo tradeInfo;

    private DetailMessageHandler tradeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_transactions_detail);

        walletManager = WalletManager.getInstance();
        tradeHandler = new DetailMessageHandler();
        walletManager.addListener(tradeHandler);

        // Saved state wins over the intent extra because it holds the most recently queried copy.
        if (savedInstanceState != null) {
            tradeInfo = (TransactionInfo) savedInstanceState.getSerializable("trade_info");
        } else {
            tradeInfo = (TransactionInfo) getIntent().getSerializableExtra("trade_info");
        }

        // With no trade, the screen finishes without building views. Finishing inside onCreate
        // makes Android skip onResume, so refreshViews never runs on null.
        if (tradeInfo == null) {
            finish();
        } else {
            initViews();
            needsRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The views are redrawn on every resume, not only after a query.
        refreshViews();

        if (needsRefresh) {
            // Cleared before the query so a failed or slow reply does not trigger another one on
            // the next resume.
            needsRefresh = false;

            checkPaidAndNotify();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("trade_info", tradeInfo);
    }

    @Override
    protected void onDestroy() {
        walletManager.removeListener(tradeHandler);
        super.onDestroy();
    }

    // //////////////////////////////////////////////////////////////////////
    // private methods

    private void initViews() {
        NavBarView navBar = (NavBarView) findViewById(R.id.nbv_wallet_transcation_detail);
        navBar.setBackBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        statusView = (TextView) findViewById(R.id.tv_wallet_transcation_detail_status);
        amountView = (TextView) findViewById(R.id.tv_wallet_transcation_detail_amount);
        iconView = (ImageView) findViewById(R.id.iv_wallet_transcation_detail_icon);
        typeView = (TextView) findViewById(R.id.tv_wallet_transcation_detail_type);
        productView = (TextView) findViewById(R.id.tv_wallet_transcation_detail_product_info);
        paymentTypeView = (TextView) findViewById(R.id.tv_trade_transcation_detail_payment_type);
        createTimeView = (TextView) findViewById(R.id.tv_trade_transcation_detail_create_time);
        tradeNoView = (TextView) findViewById(R.id.tv_trade_transcation_detail_trade_no);
        rebateLayout = findViewById(R.id.ll_wallet_transcation_detail_rebate);
        rebateView = (TextView) findViewById(R.id.tv_wallet_transcation_detail_rebate);
    }

    private void refreshViews() {

        // 交易状态
        String comment = tradeInfo.getComment();
        String statusText;
        // The comment is appended in parentheses only when non-empty; for example, status "Paid"
        // with comment "refund" shows "Paid (refund)".
        if (!TextUtils.isEmpty(comment)) {
            statusText = tradeInfo.getStatusText(this) + " (" + comment + ")";
        } else {
            statusText = tradeInfo.getStatusText(this);
        }
        statusView.setText(statusText);

        // 金额
        amountView.setText(tradeInfo.formatAmount(this));

        // 交易类型
        iconView.setImageResource(tradeInfo.getType());
        typeView.setText(tradeInfo.getName());

        // 支付方式
        paymentTypeView.setText(tradeInfo.getPayChannel() == TradeConstants.PayChannel.WECHAT ? R.string.payment_wechat_pay
                : R.string.payment_wallet_pay);

        // 交易内容
        productView.setText(tradeInfo.getName());

        // 创建时间
        createTimeView.setText(DateUtils.formatDate(tradeInfo.getCreateTime(), null));

        // 订单号
        tradeNoView.setText(tradeInfo.getTradeNo());

        // 返点
        if (tradeInfo.getStatus() == TradeConstants.TradeStatus.REBATE) {
            // The rebate row appears only for REBATE status, showing the fee through the balance
            // format string; for other statuses it is hidden, and the payment type line above
            // shows WeChat Pay only for the WECHAT channel and wallet pay for any other.
            rebateLayout.setVisibility(View.VISIBLE);
            rebateView.setText(String.format(getString(R.string.balance_format), tradeInfo.getFeeYuan()));
        } else {
            rebateLayout.setVisibility(View.GONE);
        }
    }

    private void checkPaidAndNotify() {
        // The loading indicator is dismissed only when a reply with this trade number arrives.
        showLoading();
        // Opening the detail consumes any pending wallet event for this trade number and cancels
        // its system notification.
        if (walletManager.hasEvent(tradeInfo.getTradeNo())) {
            walletManager.removeEvent(tradeInfo.getTradeNo());
            WalletNotifier.cancelNotification(this, tradeInfo.getTradeNo());
        }
        walletManager.queryTradeOrder((TradeOrder) tradeInfo);
    }

    // //////////////////////////////////////////////////////////////////////
    // Message handler

    private class DetailMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1000008: // order status queried
                if (msg.obj instanceof TradeOrder) {
                    TradeOrder order = (TradeOrder) msg.obj;
                    // Only a reply with the same trade number is applied; the server copy replaces
                    // tradeInfo and the views are redrawn from it.
                    if (order != null && tradeInfo.getTradeNo().equals(order.getTradeNo())) {
                        dismissLoading();
                        tradeInfo = order;
                        refreshViews();
                    }
                }
                break;

            case 1000009: // order query failed
                if (msg.obj instanceof Bundle) {
                    Bundle data = (Bundle) msg.obj;
                    TradeOrder order = (TradeOrder) data.getSerializable("trade_order");
                    // On failure, tradeInfo keeps its previous value, and the error code (-1 when
                    // absent) becomes the toast text through PaymentErrorInfo.
                    if (order != null && tradeInfo.getTradeNo().equals(order.getTradeNo())) {
                        dismissLoading();
                        int errorCode = data.getInt("error_code", -1);
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, WalletTranscationDetailActivity.this);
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
