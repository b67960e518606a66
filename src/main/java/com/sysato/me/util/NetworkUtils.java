/*
 * Static device checks: emulator detection from the build model, the Wi-Fi MAC address, active
 * network state and whether external storage is mounted.
 */
package com.sysato.me.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;

public class NetworkUtils {

    public static boolean isEmulator(Context context) {
        // Only the two exact model strings count; any other model returns false.
        return Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk");
    }

    public static String getMacAddress2(Context context) {
        android.net.wifi.WifiManager wifiMan = (android.net.wifi.WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        return wifiInfo.getMacAddress();
    }

    /**
     * A network that is still connecting counts as connected. A null context, a missing
     * ConnectivityManager or no active network all give false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        NetworkInfo info = getActiveNetworkInfo(context);

        if (info != null) {
            result = info.isConnectedOrConnecting();
        }

        return result;
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;

        if (context == null) {
            return info;
        }

        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return info;
        }

        info = connectivity.getActiveNetworkInfo();

        return info;
    }

    public static boolean isExternalStorageMounted() {
        boolean isExternalStorageMounted = false;

        try {
            // Only MEDIA_MOUNTED counts, so a read-only mount gives false. Any exception is
            // printed and also gives false.
            isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isExternalStorageMounted;
    }

}
