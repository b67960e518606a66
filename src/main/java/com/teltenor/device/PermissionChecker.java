/*
 * Answers whether this process holds a given permission. Each public method checks one manifest
 * permission through the shared granted helper, against the current pid and uid. A null context
 * always yields false rather than throwing.
 */
package com.teltenor.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionChecker {
    private static boolean granted(Context context, String permission) {
        // checkPermission with this process's own pid and uid reports what this process was
        // granted.
        return context != null && context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean canReadPhoneState(Context context) {
        return granted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean canReadNetworkState(Context context) {
        return granted(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean canReadWifiState(Context context) {
        return granted(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean canReadNetworkInterfaces(Context context) {
        // Access to network interfaces is judged by the INTERNET permission.
        return granted(context, Manifest.permission.INTERNET);
    }

    public static boolean hasRunningAppsPermission(Context context) {
        return granted(context, Manifest.permission.GET_TASKS);
    }

    public static boolean hasStoragePermission(Context context) {
        // Storage access here means read access; write access is checked separately below.
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
