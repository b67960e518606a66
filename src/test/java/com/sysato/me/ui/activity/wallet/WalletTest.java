/*
 * Signs a fresh user in through LoginActivity's SMS-code path, then runs two wallet flows against
 * BackendStandIn, with WeChat answers controlled by WXAPIFactory.setPayResult. In the top-up flow,
 * an unpaid answer comes first, then a paid one that the test reports to the server itself, and
 * finally the balance on WalletActivity. In the password flow, the first payment password is set
 * with an SMS code, and then changes are tried with wrong and right old passwords. Waits poll
 * through Accounts.awaitOnClock. tearDown resets the pay result, clears the session and settles
 * the backend.
 */
package com.sysato.me.ui.activity.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;
import cn.intracircle.cnt.wxapi.WXPayEntryActivity;

import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.wallet.WalletManager;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * W1, W2, W5 against the backend stand-in, signed in through LoginActivity: a WeChat top-up that stays
 * unpaid (its detail: waiting, by WeChat), then one the test pays, shown on the wallet screen; the first payment password set with an SMS
 * code, then changed with the old one.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WalletTest {

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /** The signed-in user (and the wallet manager made for them) lives for the whole run: leave nobody signed in. */
    @After
    public void tearDown() throws Exception {
        // Puts the pay result back to -1, so a 0 set by one test does not make a later test's
        // top-ups paid.
        WXAPIFactory.setPayResult(-1);
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    /** Waits for an SMS code other than the one sent before. */
    private static String smsCode(final String phone, final String before) throws Exception {
        // A one-element array, because the anonymous Condition can only write through an
        // effectively final variable.
        final String[] code = new String[1];
        Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                code[0] = BackendStandIn.lastSmsCode(phone);
                // Requiring a code that differs from before keeps an earlier code from passing as
                // the new one. Passing the log-in's code makes the wait hold out for the next
                // code; null accepts any code.
                return code[0] != null && !code[0].equals(before);
            }
        });
        assertNotNull("no SMS code for " + phone, code[0]);
        return code[0];
    }

    private static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Polls the application's shadow rather than one activity's, so a start from any
                // screen is seen.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Signs a new user in with a phone and its SMS code; returns the phone. */
    private static String signIn() throws Exception {
        // Builds an 11-digit phone from 1370 plus the nanoTime remainder padded to seven digits.
        // For example, a remainder of 42 gives 13700000042, so each call almost always makes a new
        // user.
        String phone = "1370" + String.format("%07d", System.nanoTime() % 10000000L);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switches the log-in screen to its SMS-code mode before the phone and code fields are
        // used.
        login.findViewById(R.id.tv_login_choice_quick_login).performClick();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        login.findViewById(R.id.tv_login_get_code).performClick();
        ((EditText) login.findViewById(R.id.et_login_verify_code)).setText(smsCode(phone, null));
        // Runs queued main-thread work before the click, then clears earlier starts, so
        // nextStarted sees only what the log-in opens.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        login.findViewById(R.id.tv_login_login).performClick();
        assertNotNull("the log-in opened nothing", nextStarted());
        return phone;
    }

    /**
     * The toast is read only after the condition holds, so the condition must describe the toast
     * the caller is waiting for.
     */
    private static String toastAfter(Accounts.Condition cond) throws Exception {
        Accounts.awaitOnClock(cond);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void topUpStaysUnpaidUntilPaidThenWalletShowsTheBalance() throws Exception {
        signIn();
        final WalletTopUpBalanceActivity topUp = Robolectric.buildActivity(WalletTopUpBalanceActivity.class).setup().get();
        ((EditText) topUp.findViewById(R.id.et_wallet_top_up_amount)).setText("12.34");
        topUp.findViewById(R.id.tv_wallet_top_up_btn).performClick();

        // the WeChat stand-in answers unpaid
        Intent answer = nextStarted();
        assertNotNull("WeChat was not asked to pay", answer);
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The prepay id is kept to check that the second attempt reuses the same order and to name
        // that order in the notify.
        String prepayId = answer.getStringExtra("_wxapi_payresp_prepayid");
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        shadowOf(Looper.getMainLooper()).idle();
        // The unpaid answer must show the failure toast (matched by its exact text) and leave the
        // top-up screen open.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(topUp.isFinishing());
        // W4: the waiting top-up's detail names the mode the app chose
        Activity waiting = Wallets.transactionDetail(1, 0);
        assertEquals("等待付款", ((TextView) waiting.findViewById(R.id.tv_wallet_transcation_detail_status)).getText().toString());
        assertEquals("微信支付", ((TextView) waiting.findViewById(R.id.tv_trade_transcation_detail_payment_type)).getText().toString());

        // paid this time (WeChat tells the server, then the app); the same order is paid again
        WXAPIFactory.setPayResult(0);
        topUp.findViewById(R.id.tv_wallet_top_up_btn).performClick();
        answer = nextStarted();
        assertNotNull("WeChat was not asked again", answer);
        assertEquals(prepayId, answer.getStringExtra("_wxapi_payresp_prepayid"));
        // The server is told first, so it already holds the order as paid when the app handles the
        // result below.
        notifyWechatPaid(prepayId);
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
        assertTrue("the paid top-up did not close", Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return topUp.isFinishing();
            }
        }));

        Activity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        final TextView balance = (TextView) wallet.findViewById(R.id.tv_user_wallet_wallet_amount);
        // The balance loads asynchronously, so the text is polled until it reads exactly ¥12.34.
        assertTrue("balance shown: " + balance.getText(), Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return "¥12.34".equals(balance.getText().toString());
            }
        }));
    }

    /** What WeChat's pay service would tell the server (the stand-in's WeChat never does). */
    private static void notifyWechatPaid(String prepayId) throws Exception {
        // The notify is posted without an Authorization header, and only a 200 reply is accepted.
        HttpURLConnection c = (HttpURLConnection) new URL("https://server.example:8443/payment/wechat_notify/").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(("{\"prepayid\":\"" + prepayId + "\"}").getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void paymentPasswordSetWithSmsCodeThenChangedWithTheOldOne() throws Exception {
        final String phone = signIn();
        // the log-in's own requests answered first: a new request to a URL still in flight waits behind it
        BackendStandIn.settle();
        final WalletManager wallet = WalletManager.getInstance();

        Activity reset = Robolectric.buildActivity(ResetPaymentPasswordActivity.class).setup().get();
        // The log-in's SMS code is read before the new request, so smsCode can wait for a
        // different one.
        String loginCode = BackendStandIn.lastSmsCode(phone);
        reset.findViewById(R.id.tv_payment_reset_pwd_get_code).performClick();
        ((EditText) reset.findViewById(R.id.et_payment_reset_pwd_input_code)).setText(smsCode(phone, loginCode));
        ((EditText) reset.findViewById(R.id.et_payment_reset_pwd_input_pwd)).setText("246810");
        ((EditText) reset.findViewById(R.id.et_payment_reset_pwd_confirm_pwd)).setText("246810");
        reset.findViewById(R.id.tv_payment_reset_pwd_done_btn).performClick();
        assertEquals("支付密码设置成功", toastAfter(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // the code-sent toast may still arrive late: wait for the answer to the setting
                return ShadowToast.getLatestToast() != null && !"验证码已发送".equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        // known at once when the wallet was loaded at log-in, else from the next refresh
        assertTrue(Accounts.awaitOnClock(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // The wallet is refreshed on every poll; without that, a wallet not yet loaded
                // would never report the new flag.
                wallet.refreshWallet();
                return wallet.isPayPwdInited();
            }
        }));

        // a wrong old password is refused, the right one changes it, after which the first is wrong
        String[][] tries = { { "111111", "135790" }, { "246810", "135790" }, { "246810", "975310" } };
        // Only the second try succeeds. After it the old password is 135790, so 246810 in the
        // third try is wrong again.
        boolean[] expected = { false, true, false };
        for (int i = 0; i < tries.length; i++) {
            // Toasts are reset so each try waits for its own answer rather than the previous try's
            // toast.
            ShadowToast.reset();
            Activity change = Robolectric.buildActivity(ChangePaymentPasswordActivity.class).setup().get();
            ((EditText) change.findViewById(R.id.et_payment_set_pwd_input_old_pwd)).setText(tries[i][0]);
            ((EditText) change.findViewById(R.id.et_payment_set_pwd_input_new_pwd)).setText(tries[i][1]);
            ((EditText) change.findViewById(R.id.et_payment_set_pwd_input_confirm_new_pwd)).setText(tries[i][1]);
            change.findViewById(R.id.tv_payment_set_pwd_done_btn).performClick();
            String toast = toastAfter(new Accounts.Condition() {
                @Override
                public boolean holds() {
                    return ShadowToast.getLatestToast() != null;
                }
            });
            // Success is judged by the exact success toast; any other text counts as a refusal.
            assertEquals("try " + i + ": " + toast, expected[i], "支付密码设置成功".equals(toast));
        }
    }
}
