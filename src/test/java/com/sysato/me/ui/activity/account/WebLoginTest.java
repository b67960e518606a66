/*
 * Tests web QR log-in: a signed-in user scans a page's code, then confirms it in WebLoginActivity.
 * login registers and signs in a fresh phone. scan uses Camera to show the code to QRScanActivity
 * and catches the activity the scanner starts for a result. open builds WebLoginActivity on that
 * intent and waits until the scan is answered. Confirming must finish the screen with RESULT_OK,
 * and opening the same URL again must show the invalid-code text.
 */
package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.common.Camera;
import com.sysato.me.ui.activity.common.QRScanActivity;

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
import org.robolectric.shadows.ShadowActivity;

/**
 * A6: a web page's log-in QR code (…/wbqrcode.html?code=…) scanned by QRScanActivity opens WebLoginActivity,
 * which tells the stand-in the code was scanned and, on 登录, confirms it: the screen closes with RESULT_OK. A
 * code already confirmed is refused (2000016) with its own text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebLoginTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        // Camera.scan sets this property to its frame file. Clearing it keeps the frame from
        // outliving this test.
        System.clearProperty("camera.frame.file");
        AccountManager.getInstance().clearSessionData();
    }

    private static void login() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.loginWithPassword(phone, "secret1", null);
        // The password log-in answers asynchronously; the test proceeds only once AccountManager
        // reports a user.
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));
    }

    /** Scans the text's QR code and answers what the scanner started for a result. */
    private static Intent scan(String text) throws Exception {
        final QRScanActivity scanner = Camera.scan(text);
        // A one-element array, so the anonymous Condition can store what it finds.
        final Intent[] started = new Intent[1];
        // a slow machine may need more frames than one wait gives
        for (int i = 0; i < 3 && started[0] == null; i++) {
            Accounts.await(new Accounts.Condition() {
                @Override
                public boolean holds() {
                    // the scanner tries the next frame a second later, on the main looper's clock
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    ShadowActivity.IntentForResult next = shadowOf(scanner).getNextStartedActivityForResult();
                    if (next != null) {
                        started[0] = next.intent;
                    }
                    return started[0] != null;
                }
            });
        }
        return started[0];
    }

    /** Opens WebLoginActivity on the URL and waits until the scan is answered (its button shown). */
    private static WebLoginActivity open(Intent intent) throws Exception {
        final WebLoginActivity web = Robolectric.buildActivity(WebLoginActivity.class, intent).setup().get();
        assertTrue("scan not answered", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return web.findViewById(R.id.tv_web_login_login_btn).getVisibility() == View.VISIBLE;
            }
        }));
        return web;
    }

    @Test
    public void scannedCodeIsConfirmedOnceOnly() throws Exception {
        login();
        String url = "https://server.example:8443/wbqrcode.html?code=web" + System.nanoTime();
        Intent started = scan(url);
        assertNotNull("web log-in not opened", started);
        assertEquals(WebLoginActivity.class.getName(), started.getComponent().getClassName());
        // The scanner passes the scanned URL through unchanged in login_url.
        assertEquals(url, started.getStringExtra("login_url"));

        final WebLoginActivity web = open(started);
        web.findViewById(R.id.tv_web_login_login_btn).performClick();
        assertTrue("not confirmed", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                // Finishing is the signal that the confirmation was answered.
                return web.isFinishing();
            }
        }));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // the same code again: used up
        WebLoginActivity again = open(new Intent().putExtra("login_url", url));
        assertEquals(again.getString(R.string.web_login_error_qr_code_invalid),
                ((TextView) again.findViewById(R.id.tv_web_login_error_info)).getText().toString());
    }
}
