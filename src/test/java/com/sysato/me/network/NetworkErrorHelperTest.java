/*
 * Saves an access token the backend never issued, turns auth headers on and runs the
 * get-user-settings task. The test then advances the main looper in 100 ms steps and searches the
 * application's sent broadcasts for the account-error action. It checks that this broadcast
 * carries code 401 and that the task's callback received neither settings nor a failure code.
 * loggedOut turns auth off and clears the saved token so other tests don't inherit either.
 */
package com.sysato.me.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.intracircle.cnt.BackendStandIn;

import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.config.AppSettings;
import com.sysato.me.model.response.UserSetting;
import com.sysato.me.model.vo.AuthInfo;
import com.sysato.me.notification.UserSettingTask;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A saved token the backend stand-in never issued: the settings request (SettingHttpAdapter with the auth
 * headers) is answered 401, and NetworkErrorHelper turns that into the account-error broadcast that
 * HomeActivity listens for, instead of a failure for the caller.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkErrorHelperTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void loggedOut() {
        BaseHttpAdapter.setAuthEnabled(false);
        AppSettings.getInstance().saveAuthInfo(null);
    }

    @Test
    public void unknownTokenEndsInTheAccountErrorBroadcast() throws Exception {
        AuthInfo auth = new AuthInfo();
        auth.setAccessToken("not-issued-by-the-server");
        auth.setExpiresIn(86400);
        AppSettings.getInstance().saveAuthInfo(auth);
        // Switched on after the token is saved, so the settings request is sent with it.
        BaseHttpAdapter.setAuthEnabled(true);

        // An array so that the anonymous callback can record whatever reaches it. The test
        // requires it to stay null.
        final Object[] reached = new Object[1];
        Application app = RuntimeEnvironment.getApplication();
        UserSettingTask.newGetUserSettings(app, new UserSettingTask.UserSettingCallback() {
            @Override
            public void onUserSettings(UserSetting settings) {
                reached[0] = settings;
            }

            @Override
            public void onFailure(int errorCode) {
                reached[0] = errorCode;
            }

            @Override
            public void onComplete() {
            }
        }).run();

        Intent sent = null;
        // Runs at most 200 rounds of 100 ms of looper time plus 50 ms of real sleep. The sleep
        // gives the network thread time to answer while the looper runs the work posted to it.
        for (int i = 0; i < 200 && sent == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getBroadcastIntents lists every broadcast sent so far, so each round scans the whole
            // list again.
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.sysato.me.broadcast.Account.ACCOUNT_ERROR".equals(intent.getAction())) {
                    sent = intent;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no account-error broadcast", sent);
        assertEquals(401, sent.getIntExtra("account_error_code", 0));
        // Neither onUserSettings nor onFailure ran: the 401 went only to the broadcast.
        assertNull(reached[0]);
    }
}
