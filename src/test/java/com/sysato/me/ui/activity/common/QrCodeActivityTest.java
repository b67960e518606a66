/*
 * Registers and logs in a fresh user on BackendStandIn, opens QrCodeActivity with that user's
 * info, and decodes the drawn QR bitmap with ZXing. The decoded text must equal the user's share
 * link. Native graphics mode and the fixed screen qualifiers give real pixels to decode.
 * QrScanTest also calls drawnCode to produce text that matches what the app draws. The session is
 * cleared after each test, so each one starts logged out.
 */
package com.sysato.me.ui.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import cn.intracircle.cnt.BackendStandIn;
import cn.intracircle.cnt.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.Accounts;

import java.util.Collections;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/**
 * T4: QrCodeActivity for my own code asks the stand-in for my share link and draws it: the code shown reads
 * back as the link of my user page, which a scan (QrScanTest) turns into my profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QrCodeActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @After
    public void logOut() {
        AccountManager.getInstance().clearSessionData();
    }

    @Test
    public void myCodeHoldsMyShareLink() throws Exception {
        String phone = Accounts.newPhone();
        Accounts.register(phone, "secret1");
        final AccountManager accounts = AccountManager.getInstance();
        accounts.loginWithPassword(phone, "secret1", null);
        // loginWithPassword returns before the login completes, so the test polls isLoggedIn
        // before reading the current user.
        assertTrue("not logged in", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return accounts.isLoggedIn();
            }
        }));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeActivity.class);
        intent.putExtra("user_info", accounts.getCurrentUser());
        // The expected link ends with the phone the account was registered with, so the id in the
        // share link is that phone.
        assertEquals("https://server.example:8443/share/user.html?id=" + phone, drawnCode(intent));
    }

    /** The text of the code that QrCodeActivity, opened with the intent, draws (waited for). */
    static String drawnCode(Intent intent) throws Exception {
        // setup() followed by visible() shows the activity's window. The image's drawable is then
        // polled, because the code is not necessarily set when setup returns.
        QrCodeActivity activity = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().visible().get();
        final ImageView image = (ImageView) activity.findViewById(R.id.qr_code_image);
        assertTrue("no code drawn", Accounts.await(new Accounts.Condition() {
            @Override
            public boolean holds() {
                return image.getDrawable() instanceof BitmapDrawable;
            }
        }));
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills the array row by row with a stride equal to the width; a 300×300 bitmap,
        // for example, gives 90000 ARGB ints. RGBLuminanceSource reads them in that same layout.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // the drawn bitmap is the code alone (a long link makes a dense one)
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
