/*
 * Drives a WeChat payment through WxPayHelper, takes the activity launch it causes, runs
 * WXPayEntryActivity on that intent and drains the main looper so the result broadcast reaches a
 * registered WXPayReceiver. The receiver's callback appends each result to a list, which the test
 * checks after three payments in a fixed order. The pay result is set through a static call and
 * reset after each test.
 */
package cn.intracircle.cnt.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A WeChat payment from WxPayHelper to the screen's WXPayReceiver: the WeChat stand-in answers through
 * WXPayEntryActivity's "wechat_pay_result" broadcast, unpaid unless the test says otherwise, and a
 * receiver waiting for one transaction ignores another's result. (WooApplication is not built yet.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WxPayTest {

    private final List<Integer> results = new ArrayList<Integer>();

    @After
    public void tearDown() {
        // Restores -1, the result seen unless a test sets one, so a 0 set here does not carry into
        // the next test.
        WXAPIFactory.setPayResult(-1);
    }

    /** Pays with the helper and lets the "WeChat app" answer through the app's entry activity. */
    private void payAndAnswer(Application app, String transaction) {
        WxPayParams params = new WxPayParams();
        params.appId = "wx-stand-in";
        params.prepayId = "prepay-T1";
        params.transaction = transaction;
        new WxPayHelper(app).pay(params);
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertNotNull("the WeChat stand-in did not answer", answer);
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Creating the entry activity sends the broadcast; idling the main looper delivers it, so
        // the callback runs before the assertions.
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payResultReachesTheWaitingReceiverOnly() {
        Application app = RuntimeEnvironment.getApplication();
        WXPayReceiver receiver = new WXPayReceiver(new WXPayReceiver.PayResultCallback() {
            @Override
            public void onPayResult(int result) {
                results.add(result);
            }
        });
        // The callback is meant to see only results for T1, so the T2 answer should add nothing.
        receiver.setTransaction("T1");
        app.registerReceiver(receiver, new IntentFilter("wechat_pay_result"));

        payAndAnswer(app, "T1");
        payAndAnswer(app, "T2");
        // Set after the T2 payment, so only the third payment reports 0.
        WXAPIFactory.setPayResult(0);
        payAndAnswer(app, "T1");

        // unpaid, then T2's result ignored, then paid
        assertEquals(2, results.size());
        // The first T1 payment ran with the reset value -1, and T2 added nothing, so the second
        // entry is 0.
        assertEquals(-1, (int) results.get(0));
        assertEquals(0, (int) results.get(1));
    }
}
