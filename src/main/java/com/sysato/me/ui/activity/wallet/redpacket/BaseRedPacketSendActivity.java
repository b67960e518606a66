/*
 * Base screen for sending a red packet: it collects cover and comment from a design screen, lets
 * the user pick a payment channel, then runs an asynchronous chain through the shared
 * WalletManager and shows or returns the result. Each step calls WalletManager, and SendHandler
 * starts the next one when a matching result message arrives: optional cover upload, order
 * creation, payment by wallet password or WeChat, then confirmation. pendingOrder and tradeOrder
 * carry the order between steps. Subclasses supply the amount, the order to pay and the reaction
 * to design changes.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.intracircle.cnt.R;
import cn.intracircle.cnt.wxapi.WXPayReceiver;
import cn.intracircle.cnt.wxapi.WxPayHelper;
import cn.intracircle.cnt.wxapi.WxPayParams;

import com.sysato.me.wallet.BonusProduct;
import com.sysato.me.wallet.RedPacket;
import com.sysato.me.wallet.RedPacketFactory;
import com.sysato.me.wallet.ThirdPartyPay;
import com.sysato.me.wallet.TradeOrder;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.wallet.WalletOrderFactory;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.activity.share.ShareSelectActivity;
import com.sysato.me.ui.activity.wallet.PaymentSelectView;
import com.sysato.me.ui.activity.wallet.TradeConstants;
import com.sysato.me.ui.activity.wallet.WalletPaymentView;
import com.sysato.me.ui.activity.wallet.WalletTradeBase;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.AlertDialogBuilder;
import com.sysato.me.util.ToastUtils;

/**
 * 发送红包基类
 */
public abstract class BaseRedPacketSendActivity extends WZActivity {

    /** 业务管理器 */
    WalletManager walletManager;

    /** 交易服务 */
    protected RedPacketFactory tradeService;

    /** 业务处理器 */
    private SendHandler tradeListener;

    /**
     * True when the screen was opened from a chat; a successful payment then returns the red
     * packet to the caller instead of showing sendView.
     */
    private boolean sendFromChat;
    /**
     * Set when sharing from sendView succeeded, and consumed in onResume to dismiss sendView.
     */
    private boolean shouldRefreshSendView;

    /** 交易成功后，显示红包发送结果 */
    private RedPacketSendView sendView;
    private RedPacketSendView.SendViewListener sendViewListener;

    /** 支付渠道选择界面 */
    private PaymentSelectView paymentSelectView;
    private PaymentSelectView.PaymentSelectListener paymentSelectListener;
    /**
     * Package-private so PayChannelSelectListener can set it; initListeners defaults it to WALLET,
     * and it decides which branch continuePayment takes.
     */
    TradeConstants.PayChannel payChannel;

    /** wallet支付界面 */
    WalletPaymentView walletPaymentView;
    private WalletPaymentView.PasswordCallback walletPaymentListener;
    /**
     * Password typed in walletPaymentView and passed to payTradeOrder; the WeChat path does not
     * use it.
     */
    private String payPassword;

    /** 微信支付相关 */
    private WxPayHelper wxPayHelper;
    private WXPayReceiver payResultReceiver;

    /** 用于上传资料 */
    private RedPacket pendingOrder;
    /** 对应pending order，用于支付 */
    private TradeOrder tradeOrder;
    /** 微信支付参数 */
    private WalletTradeBase payParams;

    private WZMediaFile redPacketCover;
    private String redPacketComment;

    /** 获取红包的总金额，以分(fen)为单位 */
    protected abstract long getAmountFen();
    /** 获取红包的总金额，以元(yuan)为单位 */
    protected double getAmountYuan() {
        // Converts fen to yuan, e.g. 2500 fen gives 25.0; this is the amount sent to the design
        // screen.
        return getAmountFen() * 0.01;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is registered with the WalletManager singleton here and removed in
        // onDestroy; every asynchronous result of the payment chain arrives through it.
        walletManager = WalletManager.getInstance();
        tradeService = walletManager.getStatistics();
        tradeListener = new SendHandler();
        walletManager.addListener(tradeListener);

        boolean fromChat;
        // After recreation the flag comes from the state written in onSaveInstanceState; otherwise
        // it comes from the launching intent, defaulting to false.
        if (savedInstanceState != null) {
            fromChat = savedInstanceState.getBoolean("send_from_chat", false);
        } else {
            //由聊天界面发送
            Intent intent = getIntent();
            fromChat = intent.getBooleanExtra("send_from_chat", false);
        }

        sendFromChat = fromChat;
        // initListeners must run first: initFragments hands paymentSelectListener and
        // walletPaymentListener to the fragments, and both are still null until initListeners
        // assigns them.
        initListeners();
        initFragments();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (walletManager != null) {//更新钱包状态
            walletManager.refreshWallet();
        }

        // onActivityResult for the share request runs before onResume, so a successful share sets
        // the flag and this step then closes sendView once.
        if (shouldRefreshSendView && sendView.isAdded()) {//分享完成后，关闭RedPacketSendView
            shouldRefreshSendView = false;
            sendView.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("send_from_chat", sendFromChat);
    }

    @Override
    protected void onDestroy() {
        walletManager.removeListener(tradeListener);

        // The receiver is registered in initListeners; an exception from unregistering is caught
        // and printed so that super.onDestroy still runs.
        if (payResultReceiver != null) {
            try {
                unregisterReceiver(payResultReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open payment dialog; while sendView shows the result it is
        // swallowed, so the user must use the view's own buttons.
        if (paymentSelectView.isAdded()) {
            paymentSelectView.dismiss();
        } else if (walletPaymentView.isAdded()) {
            walletPaymentView.dismiss();
        } else if (sendView.isAdded()) {
            //显示发送结果时不响应返回键
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1: {//发送到好友
                // Only a successful share while sendView is still shown marks it for closing;
                // sendViewListener starts the share screen with request code 1.
                if (resultCode == RESULT_OK && sendView.isAdded()) {
                    shouldRefreshSendView = true;
                }
            }
            break;
            case 2: {//设计红包
                // The returned cover and comment replace the stored ones only when data comes
                // back, but subclasses are notified on any RESULT_OK.
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        redPacketCover = (WZMediaFile) bundle.getSerializable("red_packet_cover");
                        redPacketComment = bundle.getString("red_packet_comment");
                    }
                    onRedPacketDetailsChanged();
                }
            }
            break;
        }
    }

    /** 红包设计结果返回后的回调 */
    protected abstract void onRedPacketDetailsChanged();

    /** 打开红包设计界面 */
    protected void openRedPacketDesign() {
        Intent intent = new Intent(this, RedPacketDesignActivity.class);
        Bundle bundle = new Bundle();
        // The current cover and comment are passed in so the design screen starts from the
        // previous choice; the amount is sent in yuan.
        if (redPacketComment != null) {
            bundle.putString("red_packet_comment", redPacketComment);
        }
        if (redPacketCover != null) {
            bundle.putSerializable("red_packet_cover", redPacketCover);
        }
        bundle.putDouble("red_packet_amount", getAmountYuan());
        intent.putExtras(bundle);
        startActivityForResult(intent, 2);
    }

    /** 获取 红包的封面设计 */
    protected WZMediaFile getRedPacketCover() {
        return redPacketCover;
    }

    /** 获取红包的文字描述 */
    protected String getRedPacketComment() {
        return redPacketComment;
    }

    /** 返回需要支付的红包订单，返回null时不进行支付 */
    protected abstract RedPacket clearLoadingState();

    /** 通知用户选择支付渠道 */
    protected void showPaymentSelect() {
        hideKeyboard();
        // The subclass returns the order to pay; on null nothing more happens and no channel
        // dialog appears. The dialog preselects the last used payChannel.
        pendingOrder = clearLoadingState();
        if (pendingOrder != null) {
            paymentSelectView.show(getSupportFragmentManager(), payChannel);
        }
    }

    /*------------------------------------------- Process Methods ------------------------------------------*/
    void payOrder() {
        RedPacket redPacket = pendingOrder;
        if (redPacket.getMediaFile() != null && TextUtils.isEmpty(redPacket.getMediaFile().getUrl())) {//需要上传封面
            createWalletOrder();
        } else {
            createTradeOrder();
        }
    }

    private void createWalletOrder() {
        showLoading();
        // The upload result comes back to SendHandler as a success or failure message.
        walletManager.uploadMedia(pendingOrder);
    }

    /** 创建交易订单 */
    private void createTradeOrder() {
        showLoading();
        BonusProduct product = walletManager.getCashier().createFromRedPacket(pendingOrder);
        WalletOrderFactory factory = walletManager.getSettings();
        // The red packet becomes a product, and the order carries the red packet serialized as
        // JSON. tradeOrder is stored before the request so SendHandler can match the creation
        // result by order id.
        tradeOrder = factory.createOrder(product, 1, factory.toJson(pendingOrder));
        walletManager.createTradeOrder(tradeOrder);
    }

    /** 开始微信支付 */
    private void payByWeChat() {
        showLoading();
        walletManager.startTradeOrderPayment(tradeOrder, TradeConstants.PayChannel.WECHAT);
    }

    /** 提交交易订单的支付 */
    private void continuePayment() {
        showLoading();
        // Runs once the trade order exists: WeChat asks the server for third-party payment
        // parameters, while the wallet path submits the order with the password entered earlier.
        if (payChannel == TradeConstants.PayChannel.WECHAT) {
            payByWeChat();
        } else {
            walletManager.payTradeOrder(tradeOrder, payPassword);
        }
    }

    /** 确认交易结果 */
    private void confirmOrder() {
        showLoading();
        // Asks the server for the order's final state; the confirmation message leads to
        // onOrderSuccess.
        walletManager.queryTradeOrder(tradeOrder);
    }

    /** 支付成功后的处理 */
    private void onOrderSuccess() {
        RedPacketBase redPacket = tradeOrder.getRedPacket();
        // A red packet without a message goes straight to the sent list and closes this screen.
        // Otherwise, outside a chat, sendView offers sharing; from a chat, the red packet goes
        // back to the caller as the "red_packet" extra.
        if (TextUtils.isEmpty(redPacket.getMessage())) {
            startActivity(new Intent(this, SentRedPacketActivity.class));
            finish();
        } else if (!sendFromChat) {
            sendView.show(getSupportFragmentManager(), redPacket, sendViewListener);
        } else {
            Intent intent = new Intent();
            intent.putExtra("red_packet", redPacket);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /*------------------------------------------- UI Methods ------------------------------------------*/
    private void initListeners() {
        shouldRefreshSendView = false;
        payChannel = TradeConstants.PayChannel.WALLET;
        // Receives WeChat results broadcast under the "wechat_pay_result" action. The transaction
        // set before paying is cleared first; a cancel leaves everything as it is, success
        // confirms the order with the server, and any other code shows a toast.
        payResultReceiver = new WXPayReceiver(new WXPayReceiver.PayResultCallback() {
            @Override
            public void onPayResult(int errCode) {
                payResultReceiver.setTransaction(null);
                if (errCode != -2) {//-2: 用户取消
                    if (errCode == 0) {//支付成功
                        confirmOrder();
                    } else {
                        ToastUtils.showToast(R.string.trade_status_pay_failed);
                    }
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter("wechat_pay_result");
        registerReceiver(payResultReceiver, intentFilter);
        wxPayHelper = new WxPayHelper(this);

        // Channel choice is handled in a separate class that writes payChannel and calls back into
        // this activity.
        paymentSelectListener = new PayChannelSelectListener(this);
        walletPaymentListener = new WalletPaymentView.PasswordCallback() {
            @Override
            public void onPasswordInput(String value) {
                // The password is kept for continuePayment, which runs only after the order is
                // created and, if needed, the cover uploaded.
                payPassword = value;
                payOrder();
            }
        };

        sendViewListener = new RedPacketSendView.SendViewListener() {
            @Override
            public void onSendClicked(RedPacketBase redPacket) {
                // Request code 1 brings the share result back to onActivityResult.
                ShareSelectActivity.startForResultWithRedPacket(BaseRedPacketSendActivity.this, redPacket, 1);
            }

            @Override
            public void onCloseClicked(RedPacketBase redPacket) {
                // Closing returns the red packet to the caller, as a payment started from chat
                // does.
                Intent intent = new Intent();
                intent.putExtra("red_packet", redPacket);
                setResult(RESULT_OK, intent);
                finish();
            }
        };
    }

    private void initFragments() {
        // The fragments are created once and reused; their isAdded state tells onBackPressed,
        // onActivityResult and onResume whether each dialog is showing.
        sendView = (RedPacketSendView) Fragment.instantiate(this, RedPacketSendView.class.getName());
        paymentSelectView = (PaymentSelectView) Fragment.instantiate(this, PaymentSelectView.class.getName());
        paymentSelectView.setListener(paymentSelectListener);

        walletPaymentView = (WalletPaymentView) Fragment.instantiate(this, WalletPaymentView.class.getName());
        walletPaymentView.setPasswordCallback(walletPaymentListener);
    }

    /** 显示wallet支付失败的提示框 */
    private void showPayFailedDialog() {
        // Shown for a wrong wallet password; Retry reopens walletPaymentView, whose callback
        // starts the chain again from payOrder.
        new AlertDialogBuilder(this)
                .setTitleText(getString(R.string.trade_status_pay_failed))
                .setContent(getString(R.string.alert_info_error_pwd_incorrect))
                .setLeftText(getString(R.string.common_cancel))
                .setLeftListener(new AlertDialogBuilder.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                })
                .setRightText(getString(R.string.common_retry))
                .setRightListener(new AlertDialogBuilder.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        walletPaymentView.show(getSupportFragmentManager());
                    }
                })
                .show();
    }

    /*-------------------------------------------- Inner class ------------------------------------------*/
    private class SendHandler extends Handler {
        /**
         * Apart from the upload results, each case first checks that the message concerns the
         * current tradeOrder: creation results by order id, later steps by trade number. Results
         * for any other order are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000035: {//上传封面失败
                    // An upload failure ends the chain with a toast; no order is created.
                    dismissLoading();
                    ToastUtils.showToast(R.string.alert_info_error_upload_cover_failed);
                }
                break;
                case 1000034: {//上传封面成功，可以创建订单
                    createTradeOrder();
                }
                break;
                case 1000007: {//创建交易订单失败
                    Object obj = msg.obj;
                    if (obj instanceof Bundle) {
                        Bundle response = (Bundle) obj;
                        TradeOrder order = (TradeOrder) response.getSerializable("trade_order");
                        if (order != null && tradeOrder != null && tradeOrder.getOrderId().equals(order.getOrderId())) {
                            dismissLoading();

                            // A missing error code becomes -1, and PaymentErrorInfo falls back to
                            // the given create-order message.
                            int errCode = response.getInt("error_code", -1);
                            String errorMsg = new PaymentErrorInfo(errCode, BaseRedPacketSendActivity.this)
                                    .getErrorMessage(R.string.alert_info_error_create_order_failed);

                            new AlertDialogBuilder(BaseRedPacketSendActivity.this)
                                    .setTitleText(getString(R.string.trade_status_pay_failed))
                                    .setContent(errorMsg)
                                    .show();
                        }
                    }
                }
                break;
                case 1000006: {//创建交易订单成功
                    Object response = msg.obj;
                    if (response instanceof TradeOrder) {
                        TradeOrder order = (TradeOrder) response;
                        if (order != null && tradeOrder != null && tradeOrder.getOrderId().equals(order.getOrderId())) {
                            // The server's copy replaces the local one, and later cases match on
                            // its trade number.
                            tradeOrder = order;

                            continuePayment();
                        }
                    }
                }
                break;
                case 1000010: {//交易订单提交支付成功
                    Object response = msg.obj;
                    if (response instanceof TradeOrder) {
                        TradeOrder order = (TradeOrder) response;
                        if (order!= null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                            // An accepted wallet submission is still confirmed with the server
                            // before success is shown.
                            confirmOrder();
                        }
                    }
                }
                break;
                case 1000011: {//交易支付失败
                    Object obj = msg.obj;
                    if (obj instanceof Bundle) {
                        Bundle response = (Bundle) obj;
                        TradeOrder order = (TradeOrder) response.getSerializable("trade_order");
                        if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                            int errCode = response.getInt("error_code", -1);
                            if (errCode == 2120007) {//订单已被其他渠道完成支付，可确认订单状态
                                confirmOrder();
                            } else {
                                // Any other failure ends the chain: a wrong password gets the
                                // retry dialog, and other codes get a message chosen by
                                // PaymentErrorInfo.
                                dismissLoading();

                                if (errCode == 2000004) {//支付密码不正确
                                    showPayFailedDialog();
                                } else {
                                    String errorMsg = new PaymentErrorInfo(errCode, BaseRedPacketSendActivity.this)
                                            .getErrorMessage(R.string.alert_info_error_order_pay_failed);

                                    new AlertDialogBuilder(BaseRedPacketSendActivity.this)
                                            .setTitleText(getString(R.string.trade_status_pay_failed))
                                            .setContent(errorMsg)
                                            .show();
                                }
                            }
                        }
                    }
                }
                break;
                case 1000008: {//交易支付成功
                    Object response = msg.obj;
                    if (response instanceof TradeOrder) {
                        TradeOrder order = (TradeOrder) response;
                        if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                            dismissLoading();
                            // The reported order replaces tradeOrder so onOrderSuccess reads its
                            // red packet.
                            tradeOrder = order;
                            onOrderSuccess();
                        }
                    }
                }
                break;
                case 1000029: {//3rd party支付失败
                    Object obj = msg.obj;
                    if (obj instanceof Bundle) {
                        Bundle response = (Bundle) obj;
                        TradeOrder order = (TradeOrder) response.getSerializable("trade_order");
                        if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                            dismissLoading();

                            int errCode = response.getInt("error_code", -1);
                            String errorMsg = new PaymentErrorInfo(errCode, BaseRedPacketSendActivity.this)
                                    .getErrorMessage(R.string.alert_info_error_order_pay_failed);

                            new AlertDialogBuilder(BaseRedPacketSendActivity.this)
                                    .setTitleText(getString(R.string.trade_status_pay_failed))
                                    .setContent(errorMsg)
                                    .show();
                        }
                    }
                }
                break;
                case 1000028: {//3rd party支付成功
                    Object obj = msg.obj;
                    if (obj instanceof Bundle) {
                        Bundle response = (Bundle) obj;
                        TradeOrder order = (TradeOrder) response.getSerializable("trade_order");
                        if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                            dismissLoading();

                            // The parameters are kept in the payParams field, which the local
                            // variable below shadows. Only the WeChat channel starts a payment,
                            // and other channels stop after the loading indicator closes. The
                            // transaction is handed to the receiver before paying so that its
                            // result can be tied to this payment.
                            payParams = (ThirdPartyPay) response.getSerializable("3rd_pay_params");
                            TradeConstants.PayChannel payChannel = payParams.getStatus();
                            if (payChannel == TradeConstants.PayChannel.WECHAT) {//微信支付
                                WxPayParams payParams = BaseRedPacketSendActivity.this.payParams.getPayType();
                                payResultReceiver.setTransaction(payParams.transaction);
                                wxPayHelper.pay(BaseRedPacketSendActivity.this.payParams.getPayType());
                            }
                        }
                    }
                }
                break;
                case 1000009: {//交易确认成功
                    Object obj = msg.obj;
                    if (obj instanceof Bundle) {
                        Bundle response = (Bundle) obj;
                        TradeOrder order = (TradeOrder) response.getSerializable("trade_order");
                        if (order != null && tradeOrder != null && tradeOrder.getTradeNo().equals(order.getTradeNo())) {
                            dismissLoading();
                            // tradeOrder is not replaced here, so onOrderSuccess uses the red
                            // packet of the order already held.
                            onOrderSuccess();
                        }
                    }
                }
                break;
            }
        }
    }
}
