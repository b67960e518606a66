// Stand-in for the GeTui push SDK's PushManager: plain, it connects nowhere and delivers nothing by itself.
package com.igexin.sdk;

import android.content.Context;

/**
 * Payloads reach the app's PushReceiver only as broadcasts sent to it (extra "action" 10001 with
 * "payload" bytes, 10002 with "clientid", 10007 with "onlineState").
 */
public class PushManager {

    private static PushManager instance;

    private boolean running;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context) {
        // Only sets the flag, unlike GeTui's initialize, which starts the SDK's push service.
        running = true;
    }

    public void stopService(Context context) {
        running = false;
    }

    public String getVersion(Context context) {
        return "stand-in " + (running ? "running" : "stopped");
    }
}
