/*
 * Receives the WeChat SDK callback intent and lets the SDK parse it. Only a payment response is
 * passed on, as an app-internal "wechat_pay_result" broadcast with err_code and transaction. The
 * activity shows nothing: it finishes at once when the intent is not an SDK callback, and
 * otherwise finishes after onResp.
 */
package cn.intracircle.cnt.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付回调: 把支付结果以 "wechat_pay_result" 广播 (err_code, transaction) 发给等待的界面.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        // handleIntent returns false for an intent the SDK does not recognise; no callback will
        // follow, so the screen closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() on the latest callback when the activity
        // is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof PayResp) {
            Intent intent = new Intent("wechat_pay_result");
            // The broadcast is limited to this package, so only this app's receivers get the
            // payment result.
            intent.setPackage(getPackageName());
            intent.putExtra("err_code", resp.errCode);
            intent.putExtra("transaction", resp.transaction);
            sendBroadcast(intent);
        }
        // This runs for every response type, so a non-payment response closes the screen without a
        // broadcast.
        finish();
    }
}
