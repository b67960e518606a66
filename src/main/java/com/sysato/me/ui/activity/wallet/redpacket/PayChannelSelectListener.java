/*
 * Applies the channel chosen in PaymentSelectView to a BaseRedPacketSendActivity by writing its
 * payChannel and starting the matching step there.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.wallet.PaymentSelectView;
import com.sysato.me.ui.activity.wallet.TradeConstants;
import com.sysato.me.util.ToastUtils;

class PayChannelSelectListener implements PaymentSelectView.PaymentSelectListener {

    final BaseRedPacketSendActivity activity;

    PayChannelSelectListener(BaseRedPacketSendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPaymentSelected(TradeConstants.PayChannel channel) {
        // WeChat goes straight to payOrder; any other channel is treated as the wallet and needs a
        // balance check and a password first.
        switch (channel) {
            case WECHAT:
                activity.payChannel = channel;
                activity.payOrder();
                break;
            default:
                activity.payChannel = TradeConstants.PayChannel.WALLET;
                // Both sides are in fen: a 500 fen packet with a 499 fen balance shows the toast,
                // while an equal balance passes.
                boolean hasEnoughMoney = activity.getAmountFen()
                        <= activity.walletManager.getAmountFen();
                if (!hasEnoughMoney) {//wallet余额不足
                    ToastUtils.showToast(R.string.alert_info_error_balance_not_enough);
                } else {//显示wallet支付页面
                    activity.walletPaymentView.show(
                            activity.getSupportFragmentManager());
                }
                break;
        }
    }
}
