// Stand-in for UMeng social SDK (com.umeng.socialize): sign-in with a test identity, sharing to nowhere.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in completes at once with a fixed test identity per platform (uid/openid "test_<platform>")
 * and never carries a real token. Posting a share reaches no platform: the listener is told so
 * with eCode -1. Listeners are called on the main looper, as the SDK does.
 */
public class UMSocialService {

    private static final String TAG = "UMSocialService";

    private final String descriptor;
    private final SocializeConfig config = new SocializeConfig();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BaseShareContent shareMedia;

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareMedia(BaseShareContent content) {
        this.shareMedia = content;
    }

    private static String testId(SHARE_MEDIA platform) {
        return "test_" + platform.name().toLowerCase();
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                Bundle value = new Bundle();
                value.putString("uid", testId(platform));
                // Only onStart and onComplete are ever called here, while UMeng's SDK calls
                // onError or onCancel on a failed or abandoned sign-in.
                listener.onComplete(value, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("uid", testId(platform));
                info.put("openid", testId(platform));
                info.put("nickname", "测试用户");
                info.put("screen_name", "测试用户");
                listener.onComplete(200, info);
            }
        });
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(200, new SocializeEntity(descriptor));
            }
        });
    }

    public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
        Log.i(TAG, "share to " + platform + " not sent (stand-in): "
                + (shareMedia == null ? null : shareMedia.getShareContent()));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(platform, -1, new SocializeEntity(descriptor));
            }
        });
    }
}
