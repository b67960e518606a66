package com.sysato.me.ui.activity.common;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * For scan tests (graphics NATIVE): the camera stand-in (com.zbar.lib) sees a frame with a QR code made here
 * with zxing, and QRScanActivity's preview gets its surface and its beep plays, as on a device.
 */
public final class Camera {

    private Camera() {
    }

    /** Opens QRScanActivity with the camera seeing the QR code of the text in the middle of a portrait frame. */
    public static QRScanActivity scan(String text) throws Exception {
        // A 400 × 400 module matrix, later placed unscaled into the frame.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(720, 1280, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 720; x++) {
            for (int y = 0; y < 1280; y++) {
                // Offsets 160 and 440 centre the code: (720 − 400) / 2 = 160 and (1280 − 400) / 2
                // = 440. Pixel (160, 440) therefore reads matrix cell (0, 0).
                int qx = x - 160;
                int qy = y - 440;
                // Everything outside the code stays white, a quiet zone around it.
                boolean dark = qx >= 0 && qx < 400 && qy >= 0 && qy < 400 && qr.get(qx, qy);
                image.setRGB(x, y, dark ? 0x000000 : 0xffffff);
            }
        }
        File file = File.createTempFile("camera", ".png");
        // The temp file is removed when the JVM exits, not when the test ends.
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.frame.file", file.getPath());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 1000 ms duration and no preparation delay for every source, so the beep prepares
                // and plays at once.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        // the screen is laid out (its crop frame measured) before the preview gets its surface
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (SurfaceView view : surfaces(scanner.getWindow().getDecorView(), new ArrayList<SurfaceView>())) {
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // Iterates a copy, because the callbacks may register or remove holders while they
            // run.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(fake.getCallbacks())) {
                callback.surfaceCreated(view.getHolder());
                // Passes the view's measured size, as a device reports it after layout.
                callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
        return scanner;
    }

    private static List<SurfaceView> surfaces(View view, List<SurfaceView> found) {
        // Depth-first collection; it does not look inside a SurfaceView's own children.
        if (view instanceof SurfaceView) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
