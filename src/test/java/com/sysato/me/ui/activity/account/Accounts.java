/*
 * Helpers shared by the account tests. They include polling loops that pump the main looper until
 * a condition holds, a random phone generator, and registration and calls made straight to
 * BackendStandIn. signIn drives a real LoginActivity and waits until AccountManager holds the user
 * and the session's managers exist. The user then stays in AccountManager, so callers must clear
 * the session themselves.
 */
package com.sysato.me.ui.activity.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;

import cn.intracircle.cnt.BackendStandIn;

import android.widget.EditText;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.util.FileUtils;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * For account tests: sets up a user on the backend stand-in by plain HTTP (not through the app), asks
 * it things directly, and waits on the main looper.
 */
public final class Accounts {

    private Accounts() {
    }

    /**
     * The check a wait loop repeats; it may throw, and an exception ends the wait by passing
     * straight out of await.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Idles the main looper until cond holds, at most about 10 s. */
    public static boolean await(Condition cond) throws Exception {
        // 200 rounds of 50 ms sleep make about 10 s; idle() runs only what is already due and
        // never moves the clock, so work posted with a delay is not reached here.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** As await, but the main looper's clock moves 100 ms a round, so delayed work runs too. */
    public static boolean awaitOnClock(Condition cond) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The 200 rounds of 100 ms give 20 s of looper time in addition to the 10 s slept.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The next activity that the one given starts, waited for (await); null if none. */
    public static Intent nextStarted(final Activity from) throws Exception {
        // A one-element array lets the anonymous Condition hand the intent out; await's result is
        // dropped, so a timeout shows as null.
        final Intent[] started = new Intent[1];
        await(new Condition() {
            @Override
            public boolean holds() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static String newPhone() {
        // Adding 1000 to 0..8998 keeps the suffix at four digits, 1000 to 9998: a Math.random() of
        // 0.5 gives 1000 + 4499 and the phone "13700005499". Two calls can draw the same number.
        return "1370000" + (1000 + (int) (Math.random() * 8999));
    }

    /** Registers the phone on the stand-in with the password (sent in the app's encrypted form). */
    public static void register(String phone, String password) throws Exception {
        // The meta codes of these calls are not checked; the code for register is read back from
        // what BackendStandIn logged for the phone.
        call("POST", "verify_code/", new JSONObject().put("account", phone), null);
        String code = BackendStandIn.lastSmsCode(phone);
        call("POST", "register/", new JSONObject().put("account", phone).put("code", code)
                .put("password", FileUtils.encrypt(password)), null);
    }

    /** Signs the phone in on LoginActivity with its SMS code (a new phone becomes a new user). */
    public static void signIn(final String phone) throws Exception {
        // The code already logged for this phone, if any, is kept so that a code left by an
        // earlier request is not taken for the new one.
        final String before = BackendStandIn.lastSmsCode(phone);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        login.findViewById(R.id.tv_login_choice_quick_login).performClick();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(phone);
        login.findViewById(R.id.tv_login_get_code).performClick();
        final String[] code = new String[1];
        if (!await(new Condition() {
            @Override
            public boolean holds() throws Exception {
                code[0] = BackendStandIn.lastSmsCode(phone);
                return code[0] != null && !code[0].equals(before);
            }
        })) {
            throw new AssertionError("no SMS code for " + phone);
        }
        ((EditText) login.findViewById(R.id.et_login_verify_code)).setText(code[0]);
        login.findViewById(R.id.tv_login_login).performClick();
        if (!await(new Condition() {
            @Override
            public boolean holds() {
                UserInfo me = AccountManager.getInstance().getCurrentUser();
                return me != null && phone.equals(me.getPhone());
            }
        })) {
            throw new AssertionError("not signed in as " + phone);
        }
        // the log-in screen finished itself: a device destroys it, and with it its listener on AccountManager
        // (left open, every later account answer in the run reached it)
        screen.pause().stop().destroy();
        // the session's managers are made on AccountManager's thread after the user is set; CommentManager last
        final java.lang.reflect.Field last = com.sysato.me.comment.CommentManager.class.getDeclaredField("instance");
        last.setAccessible(true);
        await(new Condition() {
            @Override
            public boolean holds() throws Exception {
                return last.get(null) != null;
            }
        });
    }

    /** The meta code the stand-in answers (200 when done, 401 for a bad token). */
    public static int call(String method, String path, JSONObject body, String token) throws Exception {
        // Only meta.code is returned and the rest of the answer is dropped; the token is passed on
        // as given, null for calls that need none.
        return BackendStandIn.request(method, "https://api.backend.example:8443/account/" + path, body, token).getJSONObject("meta").getInt("code");
    }
}
