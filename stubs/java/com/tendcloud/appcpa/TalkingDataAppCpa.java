// Stand-in for TalkingData's ad-tracking SDK (TalkingDataAppCpa): plain, it only logs and sends nothing.
package com.tendcloud.appcpa;

import android.content.Context;
import android.util.Log;

public class TalkingDataAppCpa {

    private static final String TAG = "TalkingDataAppCpa";

    private static boolean verbose = true;

    public static void init(Context context, String appId, String channel) {
        if (verbose) {
            Log.i(TAG, "init " + appId + " " + channel);
        }
    }

    public static void setVerboseLogDisable() {
        verbose = false;
    }

    public static void onRegister(String accountId) {
        if (verbose) {
            Log.i(TAG, "register " + accountId);
        }
    }
}
