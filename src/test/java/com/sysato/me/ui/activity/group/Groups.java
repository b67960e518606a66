package com.sysato.me.ui.activity.group;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.account.LoginActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For group tests: the other people of a test act by plain HTTP on the backend stand-in (log in, befriend,
 * apply, join); the app's own user signs in through LoginActivity and out through AccountManager.
 */
final class Groups {

    private Groups() {
    }

    /** Someone acting outside the app: its user id and token. */
    static final class Person {
        long id;
        String token;
        String phone;
    }

    static String newPhone() {
        // "13825" plus the last six digits of the nano clock, zero-padded; for example 123456007
        // gives "13825456007".
        return "13825" + String.format("%06d", System.nanoTime() % 1000000L);
    }

    /** Idles the main looper (with time passing) until cond holds, at most about 15 s. */
    static boolean await(Accounts.Condition cond) throws Exception {
        // Each round advances virtual time by 100 ms and sleeps 50 ms of real time so background
        // threads can answer. On timeout it returns false instead of throwing, so callers that
        // must succeed assert on the result.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A user logged in by phone and SMS code on the stand-in, outside the app. */
    static Person person() throws Exception {
        Person p = new Person();
        p.phone = newPhone();
        call("POST", "https://api.backend.example:8443/account/verify_code/", new JSONObject().put("account", p.phone), null);
        JSONObject data = call("POST", "https://api.backend.example:8443/account/login/", new JSONObject()
                .put("account", p.phone).put("code", BackendStandIn.lastSmsCode(p.phone)), null).getJSONObject("data");
        // The id and access token come from the login answer's data object and are what the later
        // calls send.
        p.id = data.getJSONObject("user").getLong("id");
        p.token = data.getJSONObject("token").getString("access_token");
        return p;
    }

    /** a asks b to be friends, b approves. */
    static void befriend(Person a, Person b) throws Exception {
        // The request must exist before b approves it, so the two calls keep this order.
        call("POST", "https://api.backend.example:8443/friend/", new JSONObject().put("friend", b.id), a.token);
        call("POST", "https://api.backend.example:8443/friend/approve/", new JSONObject().put("friend", a.id), b.token);
    }

    /** The group owner makes a group of the given people (as the app's create call does); returns its id. */
    static long group(Person owner, String name, Person... members) throws Exception {
        JSONArray ids = new JSONArray();
        for (Person m : members) {
            ids.put(m.id);
        }
        // Members go as an array of user ids, and the new group's id is read from data.id of the
        // answer.
        return call("POST", "https://server.example:8443/group/", new JSONObject().put("group_type", "0")
                .put("group_name", name).put("members", ids).put("apply_mode", true), owner.token)
                .getJSONObject("data").getLong("id");
    }

    /** The stand-in's answer, whole. */
    static JSONObject call(String method, String url, JSONObject body, String token) throws Exception {
        return BackendStandIn.request(method, url, body, token);
    }

    /** Signs the app in as the person through LoginActivity, by phone and SMS code. */
    static void signIn(Person p) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_choice_quick_login).performClick();
        ((EditText) login.findViewById(R.id.et_login_phone)).setText(p.phone);
        final String phone = p.phone;
        // The last code sent to this phone, usually the one person() got, is kept so the wait
        // below accepts only a newly sent code.
        final String before = BackendStandIn.lastSmsCode(phone);
        login.findViewById(R.id.tv_login_get_code).performClick();
        final String[] code = new String[1];
        // The outcome is not checked here. If no new code arrives, code[0] keeps the last value
        // read, and the failure shows up in the sign-in assertion below.
        await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                code[0] = BackendStandIn.lastSmsCode(phone);
                return code[0] != null && !code[0].equals(before);
            }
        });
        ((EditText) login.findViewById(R.id.et_login_verify_code)).setText(code[0]);
        login.findViewById(R.id.tv_login_login).performClick();
        assertTrue("not signed in", await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return AccountManager.getInstance().isLoggedIn();
            }
        }));
        // Screens started during login are dropped so a later opened() sees only what follows.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /**
     * Waits for the logged-out state but does not assert it.
     */
    static void signOut() throws Exception {
        AccountManager.getInstance().logout();
        await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return !AccountManager.getInstance().isLoggedIn();
            }
        });
    }

    /** The next screen opened whose action or class is the given one (others opened meanwhile are skipped). */
    static Intent opened(final String actionOrClass) throws Exception {
        final Intent[] next = new Intent[1];
        await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Each poll takes one started intent off the queue. Intents that don't match are
                // lost, so an earlier opened() call can swallow a screen a later call looks for.
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null && (actionOrClass.equals(i.getAction())
                        || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())))) {
                    next[0] = i;
                }
                return next[0] != null;
            }
        });
        // Fails the test if no match appeared within await's limit.
        assertNotNull(actionOrClass + " was not opened", next[0]);
        return next[0];
    }
}
