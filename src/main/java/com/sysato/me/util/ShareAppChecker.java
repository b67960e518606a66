package com.sysato.me.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the WeChat app, which third-party binding and sharing need, is installed.
 */
public class ShareAppChecker {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private Context context;

    public void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isAppInstalled(Context context) {
        PackageManager pm = (context != null ? context : this.context).getPackageManager();
        try {
            pm.getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
