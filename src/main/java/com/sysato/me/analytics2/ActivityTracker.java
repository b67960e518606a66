/*
 * Connects one Activity's lifecycle to the shared Analytics instance. onResume reports the resume
 * and then starts a page named after the activity's simple class name; onPause ends that page
 * before reporting the pause, so the page bracket sits inside the activity session.
 */
package com.sysato.me.analytics2;

import android.app.Activity;

public class ActivityTracker {

    private Analytics analytics;
    private Activity activity;
    private String activityName;
    private PageTracker pageTracker;

    /**
     * Both this and the PageTracker read Analytics.getInstance(), which is null until setConfig
     * has run, so build trackers only after that.
     */
    public ActivityTracker(Activity activity) {
        if (activity == null) {
            throw new RuntimeException("Activity should not null.");
        }
        this.activity = activity;
        this.activityName = this.activity.getClass().getSimpleName();
        this.pageTracker = new PageTracker(activityName);
        this.analytics = Analytics.getInstance();
    }

    public void onResume() {
        analytics.resumeActivity(activity);
        pageTracker.start();
    }

    public void onPause() {
        pageTracker.end();
        analytics.pauseActivity(activity);
    }

    public void resumeActivity() {
        analytics.resumeActivity(activity);
    }

    public void pauseActivity() {
        analytics.pauseActivity(activity);
    }

}
