/*
 * Checks the two password paths against BackendStandIn. Each test first registers a fresh phone
 * directly through Accounts.register, so the screens meet an account that already has a password.
 * The log-in test tries a wrong and then a right password on LoginActivity. The reset test walks
 * FindPasswordActivity's three layouts and confirms the result with direct log-in calls made
 * outside the app.
 */
package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

/**
 * A2: log-in with account and password on LoginActivity; A5: a password reset through the three steps of
 * FindPasswordActivity, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PasswordTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    /** AccountManager outlives the test: the next test starts logged out. */
    @After
    public void logOut() throws Exception {
        BackendStandIn.settle();
        AccountManager.getInstance().clearSessionData();
        BackendStandIn.settle();
    }

    @Test
    public void passwordLoginOpensHomeOnlyWithTheRightPassword() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form is switched to account and password before anything is typed.
        activity.findViewById(R.id.tv_login_choice_pwd_login).performClick();
        ((EditText) activity.findViewById(R.id.et_login_username)).setText(phone);

        ((EditText) activity.findViewById(R.id.ev_login_password)).setText("wrong12");
        activity.findViewById(R.id.tv_login_login).performClick();
        // Any toast counts as the failure being shown; its text is not checked.
        assertTrue("no failure shown", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        }));
        // The wrong password must not have started another screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) activity.findViewById(R.id.ev_login_password)).setText("secret1");
        // Same screen and same account field; only the password is replaced, so this click is a
        // plain retry.
        activity.findViewById(R.id.tv_login_login).performClick();
        Intent started = Accounts.nextStarted(activity);
        assertNotNull("home not opened", started);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(phone, AccountManager.getInstance().getCurrentUser().getPhone());
    }

    @Test
    public void findPasswordSetsTheNewPassword() throws Exception {
        final String phone = Accounts.newPhone();
        Accounts.register(phone, "oldpass1");
        final FindPasswordActivity activity = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.find_password_phone_et)).setText(phone);
        activity.findViewById(R.id.find_password_next_step_btn).performClick();
        final String[] code = new String[1];
        // Step one is done only when a code is logged and the second layout is shown, and both are
        // waited for together.
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() throws Exception {
                code[0] = BackendStandIn.lastSmsCode(phone);
                return code[0] != null && activity.findViewById(R.id.find_password_second_layout).isShown();
            }
        });
        assertNotNull("no SMS code sent", code[0]);

        ((EditText) activity.findViewById(R.id.find_verfication_code_et)).setText(code[0]);
        activity.findViewById(R.id.find_password_next_step_btn).performClick();
        // Step two: the code counts as accepted once the third layout is shown.
        assertTrue("code not accepted", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return activity.findViewById(R.id.find_password_third_layout).isShown();
            }
        }));

        ((EditText) activity.findViewById(R.id.find_password_new_et)).setText("newpass2");
        activity.findViewById(R.id.find_password_next_step_btn).performClick();
        // Step three: the screen finishing marks the reset as done.
        assertTrue("not finished", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return activity.isFinishing();
            }
        }));

        // Both calls use one JSONObject: put replaces the password, so the second call sends the
        // old password for the same account.
        JSONObject login = new JSONObject().put("account", phone);
        assertEquals(200, Accounts.call("POST", "login/", login.put("password", FileUtils.encrypt("newpass2")), null));
        // The old password must no longer log in: the call must answer 2000004, not 200.
        assertEquals(2000004, Accounts.call("POST", "login/", login.put("password", FileUtils.encrypt("oldpass1")), null));
    }
}
