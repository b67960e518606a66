/*
 * Drives LoginActivity's quick log-in by phone against BackendStandIn. The test chooses quick
 * log-in, types the phone, requests a code and waits until BackendStandIn has logged one. It then
 * types the code, logs in, and expects HomeActivity to start with AccountManager holding the
 * phone. The log-out after each test keeps the signed-in user from reaching other tests.
 */
package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.HomeActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A1: phone quick log-in on LoginActivity against the backend stand-in: the code is asked for, the
 * stand-in's SMS code is typed in, and the log-in opens HomeActivity with the user saved.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /** Idles the main looper until cond holds, at most about 10 s. */
    /** The signed-in user lives in AccountManager for the whole run: leave nobody signed in. */
    @After
    public void logOut() throws Exception {
        // BackendStandIn is settled on both sides of clearing the session, so answers still out
        // arrive first and the log-out's own requests are finished before the next test.
        BackendStandIn.settle();
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void phoneQuickLoginOpensHome() throws Exception {
        // Same scheme as Accounts.newPhone under another prefix: "1380000" plus 1000 to 9998, so a
        // random value of 0.25 gives 1000 + 2249 and the phone "13800003249".
        final String phone = "1380000" + (1000 + (int) (Math.random() * 8999));
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        activity.findViewById(R.id.tv_login_choice_quick_login).performClick();
        ((EditText) activity.findViewById(R.id.et_login_phone)).setText(phone);
        activity.findViewById(R.id.tv_login_get_code).performClick();

        final String[] code = new String[1];
        // The wait's own result is dropped; the null check on the code just after it is what fails
        // the test.
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                code[0] = BackendStandIn.lastSmsCode(phone);
                return code[0] != null;
            }
        });
        assertNotNull("no SMS code sent", code[0]);

        ((EditText) activity.findViewById(R.id.et_login_verify_code)).setText(code[0]);
        activity.findViewById(R.id.tv_login_login).performClick();

        // Waits up to about 10 s for an activity that this screen started.
        Intent started = Accounts.nextStarted(activity);
        assertNotNull("home not opened", started);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(phone, AccountManager.getInstance().getCurrentUser().getPhone());
    }
}
