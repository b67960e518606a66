// Stand-in for the zbar scanner's camera manager: no camera; each "frame" is the image file named by the
// system property camera.frame.file, else by the default shared preference camera_frame_file.
package com.zbar.lib.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;

/**
 * Serves one still image file as every frame instead of opening a camera; init must run before
 * get, which otherwise gives null, and openDriver must succeed before getFrame returns a frame.
 */
public class CameraManager {

    private static CameraManager instance;

    private final Context context;
    private boolean open;
    private Point resolution;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return instance;
    }

    private String framePath() {
        String path = System.getProperty("camera.frame.file");
        if (path == null || path.length() == 0) {
            path = PreferenceManager.getDefaultSharedPreferences(context).getString("camera_frame_file", null);
        }
        return path;
    }

    /** "Opens the camera": the frame file must exist and decode. */
    public void openDriver(SurfaceHolder holder) throws IOException {
        String path = framePath();
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no camera frame file: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("camera frame is no image: " + path);
        }
        // The camera reports its resolution in landscape: x is the frame's height, y its width.
        resolution = new Point(options.outHeight, options.outWidth);
        open = true;
    }

    public Point getCameraResolution() {
        return resolution;
    }

    /** Closes the camera. */
    public void closeDriver() {
        open = false;
    }

    /** The current frame, or null when the camera is closed or the file is gone. */
    public Bitmap getFrame() {
        if (!open) {
            return null;
        }
        String path = framePath();
        // The file is decoded again on every call, so changing the file changes the next frame.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
