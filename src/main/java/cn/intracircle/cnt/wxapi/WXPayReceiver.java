/*
 * Filters "wechat_pay_result" broadcasts and hands their err_code to the callback. After
 * setTransaction, results for any other transaction are dropped, so a screen only reacts to its
 * own payment.
 */
package cn.intracircle.cnt.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收 WXPayEntryActivity 发出的 "wechat_pay_result" 广播. With a transaction set, only the result of
 * that transaction is passed on.
 */
public class WXPayReceiver extends BroadcastReceiver {

    public interface PayResultCallback {
        /** 0: paid, -2: cancelled by the user, other: failed. */
        public void onPayResult(int result);
    }

    private PayResultCallback callback;
    private String transaction;

    public WXPayReceiver(PayResultCallback callback) {
        this.callback = callback;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"wechat_pay_result".equals(intent.getAction())) {
            return;
        }
        String result = intent.getStringExtra("transaction");
        // With no transaction set, every result passes. With one set, a broadcast without a
        // transaction extra is also dropped, because equals(null) is false.
        if (transaction != null && !transaction.equals(result)) {
            return;
        }
        if (callback != null) {
            // A missing err_code extra is reported as -1, which the callback treats as a failure.
            callback.onPayResult(intent.getIntExtra("err_code", -1));
        }
    }
}
