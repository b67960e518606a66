// Stand-in for UMeng's analytics SDK (com.umeng.analytics.MobclickAgent): plain, it sends nothing and only prints each call.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

/**
 * Each call is printed on one line ("MobclickAgent onEvent: home_page_click {key=热门活动}"); nothing is counted or
 * sent anywhere.
 */
public class MobclickAgent {

    public static class UMAnalyticsConfig {

        final String channelId;

        /**
         * context and appkey are ignored here, while UMeng's SDK needs the appkey to report
         * anything.
         */
        public UMAnalyticsConfig(Context context, String appkey, String channelId) {
            this.channelId = channelId;
        }
    }

    private static void print(String call, Object what) {
        System.out.println("MobclickAgent " + call + ": " + what);
    }

    public static void startWithConfigure(UMAnalyticsConfig config) {
        print("startWithConfigure", "channel " + config.channelId);
    }

    public static void setSessionContinueMillis(long interval) {
        print("setSessionContinueMillis", interval);
    }

    public static void onResume(Context context) {
        print("onResume", context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        print("onPause", context.getClass().getSimpleName());
    }

    public static void onPageStart(String viewName) {
        print("onPageStart", viewName);
    }

    public static void onPageEnd(String viewName) {
        print("onPageEnd", viewName);
    }

    public static void onEvent(Context context, String eventId) {
        print("onEvent", eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        print("onEvent", eventId + " " + map);
    }
}
