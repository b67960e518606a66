package com.sysato.me.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.notification.SystemManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.common.AccountErrorDialogActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * S6: a session whose token the stand-in no longer knows (ended on the server, here by a log-out made outside
 * the app): HomeActivity's first requests are answered 401, NetworkErrorHelper raises the account error and
 * HomeActivity opens AccountErrorDialogActivity (need to log in again) and ends the session on the device.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountErrorDialogTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        AccountManager.getInstance().clearSessionData();
    }

    @Test
    public void unknownTokenOpensTheAccountErrorDialog() throws Exception {
        // made before the log-in's threads ask for it, as the welcome screen does (it is stored before its worker starts)
        SystemManager.getInstance();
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
        Thread.sleep(500);
        // the newcomer screens were seen at this first log-in
        accounts.setNewComerGuideShown(false);
        assertEquals(200, Accounts.call("POST", "logout/", null, AppSettings.getInstance().getAuthInfo().getAccessToken()));

        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // only the app itself raises these: no receiver of them takes another app's broadcast
        int receivers = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.sysato.me.broadcast.Account.ACCOUNT_ERROR")
                    || w.getIntentFilter().hasAction("com.sysato.me.broadcast.SERVER_UPGRADING")) {
                receivers++;
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        assertTrue("the home screen's two receivers", receivers >= 2);
        final Intent[] dialog = new Intent[1];
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                Intent next;
                while ((next = shadowOf(home).getNextStartedActivity()) != null) {
                    if (AccountErrorDialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                        dialog[0] = next;
                    }
                }
                return dialog[0] != null;
            }
        });
        assertNotNull("no account-error dialog", dialog[0]);
        assertEquals(401, dialog[0].getIntExtra("error_code", 0));
        assertFalse(accounts.isLoggedIn());

        AccountErrorDialogActivity shown = Robolectric.buildActivity(AccountErrorDialogActivity.class, dialog[0]).setup().get();
        assertEquals(shown.getString(R.string.account_need_login),
                ((TextView) shown.findViewById(R.id.account_error_info)).getText().toString());
    }
}
