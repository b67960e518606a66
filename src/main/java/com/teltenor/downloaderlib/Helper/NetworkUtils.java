/*
 * Reports whether the active network is a connected Wi-Fi network, using the application context
 * that init stores. Before init, or with a connected mobile network, it returns false.
 */
package com.teltenor.downloaderlib.Helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static Context appContext;

    /** 由下载服务启动时设置 */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isWifiConnected() {
        if (appContext == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
