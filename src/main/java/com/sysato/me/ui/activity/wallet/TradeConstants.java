/*
 * Defines the trade status and payment channel enums shared by the wallet code, each turning an
 * integer code into a constant through fromCode and back through getCode. The interface's type
 * parameters link a transaction type, a wallet operation type and a red packet type, but no member
 * shown here uses them.
 */
package com.sysato.me.ui.activity.wallet;

import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;

public interface TradeConstants<O extends TransactionInfo, P extends WalletOperation, R extends RedPacketBase> {

    public static enum TradeStatus {
        WAITING_PAY(1),//等待付款
        IN_PROGRESS(2),//进行中
        PAID(3),//付款成功
        PAY_FAILED(4),//付款失败
        REBATE(5),//退款
        CLOSE(6);//关闭

        /**
         * Any code outside 2 to 6, such as 0 or 7, falls back to WAITING_PAY, so fromCode never
         * returns null.
         */
        public static TradeStatus fromCode(int code) {
            switch (code) {
                case 2:
                    return IN_PROGRESS;
                case 3:
                    return PAID;
                case 4:
                    return PAY_FAILED;
                case 5:
                    return REBATE;
                case 6:
                    return CLOSE;
                default:
                    return WAITING_PAY;
            }
        }

        int code;
        TradeStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static enum PayChannel {
        WALLET(1),//wallet支付
        WECHAT(2);//微信支付

        /**
         * Only code 2 maps to WECHAT; every other value, including unknown ones, yields WALLET.
         */
        public static PayChannel fromCode(int code) {
            switch (code) {
                case 2:
                    return WECHAT;
                default:
                    return WALLET;
            }
        }

        int code;
        PayChannel(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

}
