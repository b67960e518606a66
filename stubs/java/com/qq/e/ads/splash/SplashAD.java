// Stands in for the Tencent GDT ad SDK's splash ad: it has no ad to show and says so.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

/**
 * Like the vendor's splash, it starts fetching when built; the answer is always "no ad",
 * delivered on the main thread.
 */
public class SplashAD {
    public static final int ERROR_NO_AD = 5004;

    public SplashAD(Activity activity, ViewGroup container, View skipView, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        // Every argument but listener is ignored, unlike the vendor's splash, which shows its ad
        // in container.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(ERROR_NO_AD, "no ad"));
            }
        });
    }
}
