/*
 * Holds one installed app's label, package, install and update times and system flag. create fills
 * every field in one call, and installAt turns the stored install time into a Date.
 */
package com.teltenor.dam.models.store;

import java.util.Date;

/**
 * 已安装应用
 */
public class InstApp {
    public String mLabel;
    public String mPackage;
    public long mFirstInstallTime;
    public long mLastUpdateTime;
    public boolean mIsSystem;

    public static InstApp create(String label, String pkg, long firstInstallTime, long lastUpdateTime, boolean isSystem) {
        InstApp app = new InstApp();
        app.mLabel = label;
        app.mPackage = pkg;
        app.mFirstInstallTime = firstInstallTime;
        app.mLastUpdateTime = lastUpdateTime;
        app.mIsSystem = isSystem;
        return app;
    }

    /** 首次安装时间，未知时为null */
    public Date installAt() {
        // A time of zero or below counts as unknown, so 0 gives null while 1500000000000 gives
        // that instant.
        return mFirstInstallTime > 0 ? new Date(mFirstInstallTime) : null;
    }
}
