/*
 * Wraps the Umeng MobclickAgent behind one lazily created instance built from an AnalyticsConfig.
 * setConfig stores the config and creates the instance, and every later getInstance call returns
 * that same object. If the config says enabled, construction starts the SDK with the app key,
 * channel and session interval and may log a device-info JSON. Each tracking method writes a debug
 * log first and then returns early without calling the SDK when analytics is disabled.
 */
package com.sysato.me.analytics2;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sysato.me.config.ThirdPartyKeys;
import com.sysato.me.util.log.LogManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

/**
 * APP统计控制类
 */
public class Analytics {

    private static final String TAG = "UMengAnalytics";

    /**
     * Read together with enabled in the constructor to decide whether configure() runs.
     */
    private static boolean initialized = false;
    private static Analytics instance = null;
    /**
     * Holds the config from the latest setConfig call; getInstance reads it only while no instance
     * exists yet.
     */
    private static AnalyticsConfig config = null;

    private Context context;
    private String channel;
    private boolean enabled;
    private long sessionInterval;
    private boolean deviceInfoEnabled;

    /**
     * 统计模块配置
     */
    public static interface AnalyticsConfig {
        Context getContext();
        boolean isEnabled();
        boolean isDeviceInfoEnabled();
        long getSessionInterval();
        String getChannel();
    }
    /**
     * 设置统计模块配置
     * @param analyticsConfig
     */
    public static void setConfig(AnalyticsConfig analyticsConfig) {
        config = analyticsConfig;
        getInstance();
    }

    /**
     * 获取APP统计控制实例。
     * @return
     */
    public static Analytics getInstance() {
        // With no config this returns null. Once an instance exists, a later setConfig does not
        // replace it, because the null check stops creation.
        if (instance == null && config != null) {
            instance = new Analytics(config.getContext(), config.getChannel(), config.isEnabled(), config.getSessionInterval(), config.isDeviceInfoEnabled());
        }
        return instance;
    }

    private Analytics(Context context, String channel, boolean enabled, long sessionInterval, boolean deviceInfoEnabled) {
        this.context = context;
        this.channel = channel;
        this.enabled = enabled;
        this.sessionInterval = sessionInterval;
        this.deviceInfoEnabled = deviceInfoEnabled;

        // A disabled instance is still created, but the SDK is never started and every tracking
        // call returns early.
        if (this.enabled && !initialized) {
            configure();
        }
    }

    private void configure() {
        LogManager.debug(TAG, "Config Umeng analytics");
        // Starts the SDK with the app key read from ThirdPartyKeys, the configured channel and the
        // stored context.
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(context,
                new ThirdPartyKeys(context).getUmengAppKey(), channel));
        // The interval is given to the SDK in milliseconds as the gap within which a pause
        // followed by a resume counts as one session.
        MobclickAgent.setSessionContinueMillis(sessionInterval);

        if(deviceInfoEnabled) {
            // buildDeviceInfo returns null if any lookup throws, so this log line can print null.
            String deviceInfo = buildDeviceInfo(context);
            LogManager.info(TAG, deviceInfo);
        }
    }

    public void resumeActivity(Activity activity) {
        LogManager.debug(TAG, "resumeActivity: " + activity.getClass().getSimpleName());

        // The debug log above is written even when disabled, so the calls stay visible while the
        // SDK is off.
        if (!enabled) {
            return;
        }
        MobclickAgent.onResume(activity);
    }

    public void pauseActivity(Activity activity) {
        LogManager.debug(TAG, "pauseActivity: " + activity.getClass().getSimpleName());

        if (!enabled) {
            return;
        }
        MobclickAgent.onPause(activity);
    }

    public void startPage(String name) {
        LogManager.debug(TAG, "startPage: " + name);

        if (!enabled) {
            return;
        }
        MobclickAgent.onPageStart(name);

    }

    public void endPage(String name) {
        LogManager.debug(TAG, "endPage: " + name);

        if (!enabled) {
            return;
        }
        MobclickAgent.onPageEnd(name);

    }

    public void addCount(Context context, String eventName) {
        addCountWithParams(context, eventName, null);
    }

    /**
     * A null map sends a plain event, and any non-null map is sent as the event's attributes;
     * addCount always takes the null path.
     */
    public void addCountWithParams(Context context, String eventName, Map<String, String> params) {
        LogManager.debug(TAG, "addCount --- Event: " + eventName);

        if (!enabled) {
            return;
        }
        if (params == null) {
            MobclickAgent.onEvent(context, eventName);
        } else {
            MobclickAgent.onEvent(context, eventName, params);
        }

    }

    /**
     * Builds JSON with the Wi-Fi MAC and a device_id. The id falls back from the telephony device
     * id to the MAC, then to ANDROID_ID, each time the previous one is empty. Any exception, for
     * example from a missing permission, is printed and the method returns null.
     */
    private String buildDeviceInfo(Context context) {
        String deviceInfo = null;

        try {
            JSONObject info = new JSONObject();

            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = manager.getDeviceId();
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            android.net.wifi.WifiInfo winfo = wifi.getConnectionInfo();
            String macAddr = winfo.getMacAddress();

            info.put("mac", macAddr);
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = macAddr;
            }
            if(TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }

            info.put("device_id", deviceId);

            deviceInfo = info.toString();

        }catch(Exception e) {
            e.printStackTrace();
        }

        return deviceInfo;
    }

}
