/*
 * Abstract base for one wallet transaction record: subclasses supply identifiers, amounts in fen,
 * direction, status, channel and time, and this class derives display values from them. isIncome
 * decides the sign in formatAmount, and isWithdrawal decides the failure wording in getStatusText,
 * so both depend on the subclass's getDirection and getWalletOperation. Amounts stay as long fen
 * and become yuan only for display.
 */
package com.sysato.me.ui.activity.wallet;

import android.content.Context;

import cn.intracircle.cnt.R;

import java.io.Serializable;
import java.util.Date;

/**
 * 交易信息抽象
 */
public abstract class TransactionInfo implements Serializable {

    private static final long serialVersionUID = -7684978542876391155L;

    /** 付款方向 */
    public static enum TradeDirection {EXPRENSES(1), INCOME(2), REBATE(3);
        /**
         * Codes 2 and 3 map to INCOME and REBATE; any other code, not only 1, becomes EXPRENSES.
         */
        public static TradeDirection fromCode(int code) {
            switch (code) {
                case 2:
                    return INCOME;
                case 3:
                    return REBATE;
                default:
                    return EXPRENSES;
            }
        }

        int code;
        TradeDirection(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** 获取订单号 */
    public abstract String getOrderId();

    /** 获取交易流水号 */
    public abstract String getTradeNo();

    /** 获取订单类型 */
    public abstract int getType();

    /** 获取订单标题 */
    public abstract String getName();

    /** 获取订单的显示用标题 */
    public abstract String getDisplayTitle(Context context);

    /** 获取订单详细 */
    public abstract String getComment();

    /** 提现订单信息 */
    public abstract WalletOperation getWalletOperation();

    /** 获取支付方向 */
    public abstract TradeDirection getDirection();

    /** 是否为收入 */
    public boolean isIncome() {
        // Only EXPRENSES counts as outgoing, so both INCOME and REBATE are treated as income and
        // get a plus sign in formatAmount.
        TradeDirection direction = getDirection();
        return direction != TradeDirection.EXPRENSES;
    }

    /** 是否是提现操作 */
    public boolean isWithdrawal() {
        WalletOperation walletOperation = getWalletOperation();
        // With no wallet operation the record is not a withdrawal; otherwise the operation's own
        // isReady result decides.
        if (walletOperation == null) {
            return false;
        }

        return walletOperation.isReady();
    }

    /** 获取支付渠道 */
    public abstract TradeConstants.PayChannel getPayChannel();

    /** 交易状态 */
    public abstract TradeConstants.TradeStatus getStatus();

    /** 产生时间 */
    public abstract Date getCreateTime();

    /** 格式化金额显示，带正负号 */
    public String formatAmount(Context context) {
        StringBuilder builder = new StringBuilder();
        // The sign and a space come first, then the localized money format filled with the yuan
        // value; an income of 1234 fen gives "+ " followed by 12.34 formatted by that resource.
        builder.append(isIncome() ? "+" : "-").append(" ");
        builder.append(String.format(context.getString(R.string.wallet_money_format),getAmountYuan()));
        return builder.toString();
    }

    /** 获取人民币元显示格式 */
    public double getAmountYuan() {
        // Converts fen to yuan by multiplying by 0.01, so 1234 fen gives 12.34.
        return getAmountFen() * 0.01;
    }

    /**
     * 获取订单金额
     * 单位为分
     */
    public abstract long getAmountFen();

    /** 获取手续费: 人民币元显示 */
    public double getFeeYuan() {
        return getFeeFen() * 0.01;
    }

    /**
     * 手续费
     *单位为分
     */
    public abstract long getFeeFen();

    /** 获取交易结果文字信息 */
    public String getStatusText(Context context) {
        TradeConstants.TradeStatus tradeStatus = getStatus();

        // -1 marks that no status set a resource, in which case an empty string is returned
        // instead of a lookup.
        int resId = -1;
        switch (tradeStatus) {
            case WAITING_PAY:
                resId = R.string.trade_status_waiting_pay;
                break;
            case PAY_FAILED:
                // The failure is worded as a withdrawal failure only when a wallet operation
                // exists and reports ready.
                if (isWithdrawal()) {//提现失败
                    resId = R.string.trade_status_withdraw_failed;
                } else {//支付失败
                    resId = R.string.trade_status_pay_failed;
                }
                break;
            case IN_PROGRESS:
                resId = R.string.trade_status_in_progress;
                break;
            case PAID:
                resId = R.string.trade_status_paid;
                break;
            case REBATE:
                resId = R.string.trade_status_rebate;
                break;
            case CLOSE:
                resId = R.string.trade_status_closed;
                break;
        }

        return resId != -1 ? context.getString(resId) : "";
    }
}
