/*
 * Fetches the SDK's remote JSON config and applies its switches to DebugFlags. init must run
 * first, because loadConfig is a no-op while requester is null. The fetch runs as a task on the
 * HTTP queue. The body is decoded as UTF-8 JSON and passed to apply, which changes only the flags
 * whose keys are present, so missing keys leave the local values in place.
 */
package com.teltenor.dam.config;

import android.content.Context;

import com.teltenor.dam.download.HttpRequester;
import com.teltenor.device.Logger;
import com.teltenor.http.HttpQueue;

import org.json.JSONObject;

/**
 * 拉取云端SDK配置（JSON），按其中的开关设置DebugFlags；拉取失败时保持本地开关
 */
public class CloudConfigLoader {
    private static HttpRequester requester;

    public static void init(Context context) {
        requester = new HttpRequester();
    }

    public static void loadConfig() {
        if (requester == null) {
            return;
        }
        // 在请求队列的线程上拉取，不阻塞调用者
        HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
            @Override
            public void run() {
                requester.load(EndpointUrls.getConfigUrl(), new HttpRequester.ResponseCallback() {
                    @Override
                    public void onResponse(byte[] body) {
                        // A null body, which happens on failure, leaves every flag unchanged.
                        if (body == null) {
                            return;
                        }
                        try {
                            apply(new JSONObject(new String(body, "UTF-8")));
                        } catch (Exception e) {
                            // Bad text or bad JSON is logged and ignored, so the current flags
                            // stay as they are.
                            Logger.warn("Cloud config unreadable: " + e);
                        }
                    }
                });
            }
        });
    }

    static void apply(JSONObject json) {
        if (json.has("native_layout")) {
            // Unlike the broadcasts, the config can turn a flag off: optBoolean returns false for
            // false or for a value that is not a boolean.
            DebugFlags.set(DebugFlags.ACTION_NATIVE, json.optBoolean("native_layout"));
        }
        if (json.has("banner_layout")) {
            DebugFlags.set(DebugFlags.ACTION_BANNER, json.optBoolean("banner_layout"));
        }
        if (json.has("splash_layout")) {
            DebugFlags.set(DebugFlags.ACTION_SPLASH, json.optBoolean("splash_layout"));
        }
        if (json.has("builtin_downloader")) {
            DebugFlags.set(DebugFlags.ACTION_DOWNLOADER, json.optBoolean("builtin_downloader"));
        }
        if (json.has("native_binding_max")) {
            // optInt returns 0 for a value that is not a number, so a malformed entry sets the
            // limit to 0 instead of keeping 10.
            DebugFlags.setNativeBindingMax(json.optInt("native_binding_max"));
        }
    }
}
