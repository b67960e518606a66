/*
 * Registers and logs in a fresh user, then proves the access token works against the server. It
 * clicks log-out on SettingsActivity and checks three outcomes: LoginActivity is started,
 * AccountManager has no session, and the same token is now rejected. After each test the hook
 * waits for BackendStandIn to settle.
 */
package com.sysato.me.ui.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.account.LoginActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * A8: logging out from SettingsActivity ends the session on the server and on the device and opens
 * the log-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void settle() throws Exception {
        BackendStandIn.settle();
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.loginWithPassword(phone, "secret1", null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));
        // The token is read before log-out, because log-out clears the device's session data.
        String token = AppSettings.getInstance().getAuthInfo().getAccessToken();
        // 200 is the baseline. The same call after log-out must give 401, which shows the server
        // ended the session and not only the device.
        assertEquals(200, Accounts.call("GET", "user/0/", null, token));

        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.setting_logout_btn).performClick();
        // Accounts.nextStarted waits for the next started activity; null means nothing was opened.
        Intent started = Accounts.nextStarted(activity);
        assertNotNull("log-in screen not opened", started);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(accounts.isLoggedIn());
        assertEquals(401, Accounts.call("GET", "user/0/", null, token));
    }
}
