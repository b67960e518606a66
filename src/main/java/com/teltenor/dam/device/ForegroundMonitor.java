/*
 * Counts started Activities through the application lifecycle callbacks and reports only the
 * edges. The first start switches the app to foreground and the last stop switches it to
 * background. Only onActivityStarted and onActivityStopped do anything; the other callbacks are
 * empty.
 */
package com.teltenor.dam.device;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 统计处于前台的Activity数，应用进入前台或转入后台时通知监听者
 */
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onForegroundChanged(boolean foreground);
    }

    private int started = 0;
    private final Listener listener;

    public ForegroundMonitor(Listener listener) {
        this.listener = listener;
    }

    public boolean isForeground() {
        return started > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the change from 0 to 1 notifies the
        // listener.
        if (started++ == 0) {
            listener.onForegroundChanged(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going below zero when a stop arrives without a matching
        // start, and only the change from 1 to 0 notifies.
        if (started > 0 && --started == 0) {
            listener.onForegroundChanged(false);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
