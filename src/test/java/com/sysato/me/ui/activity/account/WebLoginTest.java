package com.sysato.me.ui.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.common.QRScanActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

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
        System.clearProperty("camera.frame.file");
        AccountManager.getInstance().clearSessionData();
    }

    /** A portrait camera frame with the QR code of the text in its middle. */
    private static File frame(String text) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 720; x++) {
            for (int y = 0; y < 1280; y++) {
                int qx = x - 160;
                int qy = y - 440;
                boolean dark = qx >= 0 && qx < 400 && qy >= 0 && qy < 400 && qr.get(qx, qy);
                image.setRGB(x, y, dark ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("web-login", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    private static void login() throws Exception {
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
    }

    /** Scans the frame with QRScanActivity (its preview gets a surface and its beep plays, as on a device). */
    private static Intent scan(File frame) throws Exception {
        System.setProperty("camera.frame.file", frame.getPath());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        final QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (SurfaceView view : surfaces(scanner.getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
                callback.surfaceCreated(view.getHolder());
                callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        final Intent[] started = new Intent[1];
        Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                ShadowActivity.IntentForResult next = shadowOf(scanner).getNextStartedActivityForResult();
                if (next != null) {
                    started[0] = next.intent;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static ArrayList<SurfaceView> surfaces(View view, ArrayList<SurfaceView> found) {
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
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
        Intent started = scan(frame(url));
        assertNotNull("web log-in not opened", started);
        assertEquals(WebLoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("login_url"));

        final WebLoginActivity web = open(started);
        web.findViewById(R.id.tv_web_login_login_btn).performClick();
        assertTrue("not confirmed", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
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
