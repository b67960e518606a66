package com.sysato.me.ui.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.intracircle.cnt.BackendStandIn;

import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * T5: what QRScanActivity does with a scanned code: a user's QR code (…/user.html?id=SHORT_ID, as the stand-in's
 * share link) goes through HomeActivity, which looks the user up and opens FriendInfoActivity; a web address opens
 * WZWebViewActivity through the forward_network link; any other text is shown by QRInfoActivity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QrScanTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        System.clearProperty("camera.frame.file");
        AccountManager.getInstance().clearSessionData();
    }

    /** The next activity the one given starts, waited for. */
    private static Intent started(final Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        // a slow machine may need more frames than one wait gives
        for (int i = 0; i < 3 && started[0] == null; i++) {
            Accounts.await(new Accounts.Condition() {
                @Override
                public boolean holds() {
                    // the scanner tries the next frame a second later, on the main looper's clock
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    started[0] = shadowOf(from).getNextStartedActivity();
                    return started[0] != null;
                }
            });
        }
        assertNotNull("nothing opened", started[0]);
        return started[0];
    }

    @Test
    public void userCodeOpensTheUsersProfile() throws Exception {
        String friend = Accounts.newPhone();
        Accounts.register(friend, "secret1");
        String me = Accounts.newPhone();
        Accounts.register(me, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.loginWithPassword(me, "secret1", null);
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));

        Intent home = started(Camera.scan("https://server.example:8443/share/user.html?id=" + friend));
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(friend, home.getStringExtra("share_user_uuid"));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Intent profile = null;
        for (int i = 0; i < 5 && profile == null; i++) {
            Intent next = started(activity);
            if (FriendInfoActivity.class.getName().equals(next.getComponent().getClassName())) {
                profile = next;
            }
        }
        assertNotNull("profile not opened", profile);
        assertEquals(friend, ((UserInfo) profile.getSerializableExtra("user_info")).getPhone());
    }

    @Test
    public void webAddressAndPlainTextOpenTheirScreens() throws Exception {
        Intent web = started(Camera.scan("http://www.intracircle.example/help"));
        assertEquals("intracircle://forward_network/?url=http://www.intracircle.example/help", web.getDataString());

        Intent text = started(Camera.scan("Intracircle 13830000009"));
        assertEquals(QRInfoActivity.class.getName(), text.getComponent().getClassName());
        assertEquals("Intracircle 13830000009", text.getStringExtra("qr_info"));
    }
}
