// Stand-in for the zbar scanner's inactivity timer: closes the capture screen after five minutes without a scan.
package com.zbar.lib.c;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The constructor starts a five-minute countdown that finishes the activity; onActivity restarts
 * it and shutdown cancels it.
 */
public class InactivityTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher = new Runnable() {
        @Override
        public void run() {
            activity.finish();
        }
    };

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    /** A scan happened: the countdown starts again. */
    public void onActivity() {
        handler.removeCallbacks(finisher);
        handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
    }

    /** Stops the timer. */
    public void shutdown() {
        handler.removeCallbacks(finisher);
    }
}
