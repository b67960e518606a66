package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * A3: LoginActivity's register link opens the REGISTER screen; registering a phone with the stand-in's
 * SMS code answers 9101 with the new user, who is then the logged-in user; the account's next log-in is no first one.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegisterActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    private static String awaitCode(String phone) throws Exception {
        // Polls up to 200 rounds of 50 ms, about 10 s. Each round idles the main looper first, so
        // that callbacks posted for the code request run. On timeout it returns null, which the
        // caller's assertNotNull turns into a failure.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String code = BackendStandIn.lastSmsCode(phone);
            if (code != null) {
                return code;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The signed-in user lives in AccountManager for the whole run: leave nobody signed in. */
    @After
    public void logOut() throws Exception {
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void registerByPhoneReturnsTheNewUser() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_register).performClick();
        // The link starts its screen for a result, so the intent is read from the
        // started-for-result queue together with its request code.
        ShadowActivity.IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.sysato.me.ui.activity.REGISTER_INTRACIRCLE_MARKET", opened.intent.getAction());
        assertEquals(9001, opened.requestCode);

        String phone = "1390000" + (1000 + (int) (Math.random() * 8999));
        // Building the screen with the link's own intent gives it the action and extras the link
        // sent.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, opened.intent).setup().get();
        ((EditText) register.findViewById(R.id.register_phone_et)).setText(phone);
        register.findViewById(R.id.register_get_code_btn).performClick();
        String code = awaitCode(phone);
        assertNotNull("no SMS code sent", code);

        ((EditText) register.findViewById(R.id.register_code_et)).setText(code);
        ((EditText) register.findViewById(R.id.register_password_et)).setText("secret1");
        register.findViewById(R.id.register_finish_btn).performClick();

        // Waits at most 200 × 50 ms for the screen to finish. A timeout is not asserted here; the
        // result-code check below fails instead.
        for (int i = 0; i < 200 && !register.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(9101, shadowOf(register).getResultCode());
        Intent data = shadowOf(register).getResultIntent();
        assertEquals(phone, ((UserInfo) data.getSerializableExtra("user_info")).getPhone());
        assertEquals(phone, AccountManager.getInstance().getCurrentUser().getPhone());

        // registering was the account's first log-in: the next one (by password) is not, so no newcomer screens
        final AccountManager accounts = AccountManager.getInstance();
        // Drops the session that registering opened, so the password log-in below is a separate,
        // second log-in of the account.
        accounts.clearSessionData();
        accounts.loginWithPassword(phone, "secret1", null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));
        assertFalse(accounts.getCurrentUser().isFirstLogin());
    }
}
