/*
 * Static helpers for ad display and device queries: image URLs and bitmap loading, pill-shaped
 * paths, app name and icon, deep-link and download checks, screen size and shape, and process and
 * storage state. The methods share no state. prefersFullScreen builds on getScreenSize, and
 * lockOrientation builds on isLandscape. Lookups that can throw return null or a default instead
 * of failing.
 */
package com.teltenor.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.teltenor.dam.geometry.PointI;
import com.teltenor.device.image.core.ImageLoader2;

import java.util.List;

public class DeviceUtils {
    /**
     * Receives the result of loadBitmap; a null bitmap covers an empty url, a failure and a
     * cancellation alike.
     */
    public interface BitmapCallback {
        /** 加载失败时bitmap为null */
        void onBitmapLoaded(Bitmap bitmap);
    }

    /** 按需要的像素宽度拼出图片地址，width不大于0时用原图 */
    public static String buildImageUrl(String url, int width) {
        // A null or empty url, or a width of zero or below, returns url unchanged.
        if (StringUtils.isEmpty(url) || width <= 0) {
            return url;
        }
        // The separator depends on whether a query already exists: "a.png" with 300 becomes
        // "a.png?w=300", and "a.png?x=1" becomes "a.png?x=1&w=300".
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "w=" + width;
    }

    public static void loadBitmap(final String url, final BitmapCallback callback) {
        // An empty url reports null at once on the caller's thread, without touching the image
        // loader.
        if (StringUtils.isEmpty(url)) {
            callback.onBitmapLoaded(null);
            return;
        }
        // the ad views are built in the callback: the image is asked for on the main thread, where the
        // loader then answers (a cached one at once)
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The reposted call runs on the main looper, so it passes this check and goes on to
            // the loader.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    loadBitmap(url, callback);
                }
            });
            return;
        }
        // Success hands over the loaded bitmap, while failure and cancellation both report null,
        // so callers cannot tell those two apart.
        ImageLoader2.getInstance().loadImage(url, Constants.DISPLAY_OPTIONS.getOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                callback.onBitmapLoaded(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                callback.onBitmapLoaded(null);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                callback.onBitmapLoaded(null);
            }
        });
    }

    /** 两端为半圆的矩形轮廓 */
    public static Path createPath(int left, int top, int right, int bottom) {
        Path path = new Path();
        // The radius is half the height, so the short ends become full semicircles; a rect 40 tall
        // gets radius 20.
        float radius = (bottom - top) / 2f;
        path.addRoundRect(new RectF(left, top, right, bottom), radius, radius, Path.Direction.CW);
        return path;
    }

    public static String getAppName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Looks up this app's own package; any failure returns null instead of throwing.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
            CharSequence label = pm.getApplicationLabel(info);
            return label == null ? null : label.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable getAppIcon(Context context) {
        try {
            // A failed icon lookup yields null instead of an exception.
            return context.getPackageManager().getApplicationIcon(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /** 深度链接无法被任何应用打开时返回null */
    public static Intent getDeeplinkIntent(Context context, String deeplink) {
        if (StringUtils.isEmpty(deeplink)) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is returned only when at least one activity resolves it, so a non-null result
        // means some app can open the link.
        List<?> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
        return handlers == null || handlers.isEmpty() ? null : intent;
    }

    public static PointI getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // These are raw display pixels in the current orientation, so width and height swap on
        // rotation.
        return new PointI(dm.widthPixels, dm.heightPixels);
    }

    public static String getUserAgent(Context context) {
        String agent = System.getProperty("http.agent");
        // Falls back to a bare "Android" when the system property is absent or empty.
        return StringUtils.isEmpty(agent) ? "Android" : agent;
    }

    /** 两矩形的交集，不相交时为空矩形 */
    public static Rect intersect(Rect a, Rect b) {
        // Works on a copy so neither argument is changed; Rect.intersect leaves the copy as it was
        // when there is no overlap, hence the setEmpty.
        Rect result = new Rect(a);
        if (!result.intersect(b)) {
            result.setEmpty();
        }
        return result;
    }

    public static boolean isDownloadUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        // Only the URL path is checked, ignoring case, so "x.com/App.APK?v=2" counts, while ".apk"
        // that appears only in the query does not.
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or process list skips straight to the default below.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo p : processes) {
                // The main process is the one named exactly as the package, so a secondary process
                // such as "pkg:remote" gives false.
                if (p.pid == Process.myPid()) {
                    return context.getPackageName().equals(p.processName);
                }
            }
        }
        // 查不到本进程时按主进程处理
        return true;
    }

    public static boolean isSdCardMounted() {
        // True only for mounted, writable storage; read-only media report MEDIA_MOUNTED_READ_ONLY
        // and give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 固定为当前方向 */
    public static void lockOrientation(Activity activity) {
        // The sensor variants keep the current orientation but still let the screen flip 180
        // degrees.
        activity.setRequestedOrientation(isLandscape(activity)
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /** 屏幕高宽比不小于16:9（720x1280）时更适合全屏尺寸 */
    public static boolean prefersFullScreen(Context context) {
        PointI size = getScreenSize(context);
        // Comparing the long side with the short side makes the test the same in either
        // orientation.
        int longSide = Math.max(size.x, size.y);
        int shortSide = Math.min(size.x, size.y);
        // The sides are cross-multiplied to avoid division: 1080x2160 gives 1555200 >= 1382400,
        // which is true; 768x1024 gives 737280 < 983040, which is false. A zero short side returns
        // false.
        return shortSide > 0 && longSide * 720 >= shortSide * 1280;
    }

    public static String toHexString(int value) {
        // Gives lowercase hex without padding, and negative values come out in 32-bit
        // two's-complement form, so -1 gives ffffffff.
        return Integer.toHexString(value);
    }
}
