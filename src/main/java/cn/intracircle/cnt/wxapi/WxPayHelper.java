/*
 * Turns server-issued WxPayParams into a WeChat PayReq and hands it to the installed client. The
 * outcome arrives later through WXPayEntryActivity's broadcast, not from pay().
 */
package cn.intracircle.cnt.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 通过微信客户端支付. 结果由 WXPayEntryActivity 以 "wechat_pay_result" 广播发出.
 */
public class WxPayHelper {

    private Context context;

    public WxPayHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns false for null params. Otherwise it returns sendReq's result, which tells whether
     * the request was handed over, not whether the payment succeeded.
     */
    public boolean pay(WxPayParams params) {
        if (params == null) {
            return false;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(context, params.appId);
        api.registerApp(params.appId);

        PayReq req = new PayReq();
        req.appId = params.appId;
        req.partnerId = params.partnerId;
        req.prepayId = params.prepayId;
        req.packageValue = params.packageValue;
        req.nonceStr = params.nonceStr;
        req.timeStamp = params.timestamp;
        req.sign = params.sign;
        // Passing transaction through lets WXPayReceiver match the broadcast result to this
        // payment.
        req.transaction = params.transaction;
        return api.sendReq(req);
    }
}
