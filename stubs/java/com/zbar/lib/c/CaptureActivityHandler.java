// Stand-in for the zbar scanner's capture handler: decodes the camera stand-in's frame with zxing, inside the
// screen's crop rectangle, and hands the text to the screen; R.id.restart_preview scans again.
package com.zbar.lib.c;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import cn.intracircle.cnt.R;

/**
 * Runs a loop on the main thread: each DECODE message decodes the current frame and retries every
 * second until zxing finds a code, then reports it once and stops; restart_preview restarts the
 * loop, and quit ends it for good.
 */
public class CaptureActivityHandler extends Handler {

    private static final int DECODE = 1;
    private static final long RETRY_DELAY_MS = 1000;

    private final com.zbar.lib.CaptureScreen screen;
    private boolean running = true;

    public CaptureActivityHandler(com.zbar.lib.CaptureScreen screen) {
        super(Looper.getMainLooper());
        this.screen = screen;
        sendEmptyMessage(DECODE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == R.id.restart_preview) {
            removeMessages(DECODE);
            sendEmptyMessage(DECODE);
        } else if (msg.what == DECODE) {
            String text = decode(com.zbar.lib.b.CameraManager.get().getFrame());
            if (text != null) {
                screen.handleDecode(text);
            } else {
                // Like a live camera: the next frame is tried a little later.
                sendEmptyMessageDelayed(DECODE, RETRY_DELAY_MS);
            }
        }
    }

    private String decode(Bitmap frame) {
        if (frame == null) {
            return null;
        }
        int left = 0;
        int top = 0;
        int width = frame.getWidth();
        int height = frame.getHeight();
        // The crop is used only when it fits inside the frame; otherwise the whole frame is
        // scanned.
        if (screen.isCropReady() && screen.getCropWidth() > 0 && screen.getCropHeight() > 0
                && screen.getCropX() + screen.getCropWidth() <= width && screen.getCropY() + screen.getCropHeight() <= height) {
            left = screen.getCropX();
            top = screen.getCropY();
            width = screen.getCropWidth();
            height = screen.getCropHeight();
        }
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, left, top, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    /** Stops scanning. */
    public void quit() {
        running = false;
        removeMessages(DECODE);
        removeMessages(R.id.restart_preview);
    }
}
