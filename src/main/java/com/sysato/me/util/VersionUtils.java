/*
 * Compares the device API level with a given minimum and returns true when it is equal or higher.
 */
package com.sysato.me.util;

import android.os.Build;

public final class VersionUtils {

    /**
     * 判断当前设备API版本号是否不低于指定版本
     * @return 当前API版本号不低于指定版本时返回true
     */
    public static boolean isSdkVersionAtLeast(int sdkVersion) {
        return Build.VERSION.SDK_INT >= sdkVersion;
    }
}
