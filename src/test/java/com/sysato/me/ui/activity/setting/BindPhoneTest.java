/*
 * Checks phone binding through AccountManager's message listener, and the WeChat notice on the
 * account-binding screen. A Handler on the main looper keeps copies of everything AccountManager
 * sends. bind calls bindPhoneNumber and waits for the first bound or refused answer among those
 * copies. The first test logs in one of two registered accounts by password, then tries three
 * binds in order: a new phone with a wrong code, the other account's phone with its right code,
 * and the new phone with its right code.
 */
package com.sysato.me.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.account.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * T2: binding a phone to the account (AccountManager.bindPhoneNumber, as BindPhoneActivity does after the code
 * check): a wrong code (2000005) and another user's phone (2000001) are refused; the right code binds it, and the
 * account's phone is the new one. 账号绑定 tells a WeChat user that he logged in with WeChat.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BindPhoneTest {

    private final List<Message> messages = new ArrayList<Message>();
    private final Handler listener = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, so what and obj are copied
            // into a new one to keep them.
            Message copy = new Message();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        // The listener is removed before the session is cleared, so the next test starts with
        // neither.
        AccountManager.getInstance().removeListener(listener);
        AccountManager.getInstance().clearSessionData();
    }

    /** The answer to a bind: 700033 bound, or 700034 and the error code. */
    private Message bind(String phone, String code) throws Exception {
        // Cleared first, so an answer to an earlier bind cannot be returned for this one.
        messages.clear();
        AccountManager.getInstance().bindPhoneNumber(phone, code, "");
        assertTrue("no answer", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                for (Message m : messages) {
                    if (m.what == 700033 || m.what == 700034) {
                        return true;
                    }
                }
                return false;
            }
        }));
        // The first answer wins; other messages AccountManager sent meanwhile are skipped.
        for (Message m : messages) {
            if (m.what == 700033 || m.what == 700034) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void phoneIsBoundOnlyWithItsCodeAndWhenFree() throws Exception {
        String mine = Accounts.newPhone();
        // Both phones get a password account; taken is the one later refused as another user's.
        Accounts.register(mine, "secret1");
        String taken = Accounts.newPhone();
        Accounts.register(taken, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.addListener(listener);
        // Logs in by password; isLoggedIn is polled because the answer comes later.
        accounts.loginWithPassword(mine, "secret1", null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));

        String fresh = Accounts.newPhone();
        // Asks the backend for an SMS code for fresh and reads that code back.
        Accounts.call("POST", "verify_code/", new JSONObject().put("account", fresh), null);
        String code = BackendStandIn.lastSmsCode(fresh);
        // A wrong code that cannot equal the real one: 000000, unless that is the code, in which
        // case 111111.
        String wrong = code.equals("000000") ? "111111" : "000000";
        Message refused = bind(fresh, wrong);
        assertEquals(700034, refused.what);
        // A refusal carries the error code as the Message's obj.
        assertEquals(2000005, refused.obj);

        Accounts.call("POST", "verify_code/", new JSONObject().put("account", taken), null);
        // The right code for taken still fails, because that phone belongs to the other account.
        Message held = bind(taken, BackendStandIn.lastSmsCode(taken));
        assertEquals(700034, held.what);
        assertEquals(2000001, held.obj);

        // The earlier wrong attempt leaves fresh's code usable: binding with it succeeds and the
        // current user's phone becomes fresh.
        Message bound = bind(fresh, code);
        assertEquals(700033, bound.what);
        assertEquals(fresh, accounts.getCurrentUser().getPhone());
    }

    @Test
    public void aWeChatUserIsToldHeLoggedInWithWeChat() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The WeChat button must log in and start the home screen.
        login.findViewById(R.id.iv_login_wechat_login).performClick();
        Intent home = Accounts.nextStarted(login);
        assertTrue("WeChat log-in did not reach the home screen", home != null && AccountManager.getInstance().isLoggedIn());

        // Opened after that log-in, the binding screen's notice must name WeChat as the way the
        // user logged in.
        BindAccountActivity bind = Robolectric.buildActivity(BindAccountActivity.class).setup().get();
        assertEquals("你当前使用微信登录",
                ((TextView) bind.findViewById(R.id.activity_bind_account_notice_tv)).getText().toString());
    }
}
