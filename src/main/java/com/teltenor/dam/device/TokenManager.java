/*
 * Obtains the ad-service token and caches it in LocalStore. The network is skipped when the cached
 * token is active, non-empty and dated today. A refresh builds a TokenReq from AppInfoHolder and
 * DamDeviceBuilder on the shared HttpQueue and posts it through HttpClientHolder's client. A
 * readable response is saved as a new Token, and the result goes to the optional callback. The
 * refreshing flag is volatile because it is set on the caller's thread and cleared on whichever
 * thread runs the response callback.
 */
package com.teltenor.dam.device;

import android.content.Context;

import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.dam.models.store.Token;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.http.HttpClient;
import com.teltenor.http.HttpQueue;

/**
 * 广告服务令牌：保存在LocalStore，每天最多向服务端申请一次（force时立即重新申请）
 */
public class TokenManager {
    public interface RefreshCallback {
        void onRefreshed(boolean result);
    }

    private static volatile boolean refreshing = false;

    /** 未申请到令牌时为null */
    public static Token getToken() {
        // Returns null instead of failing when the store has not been created yet.
        return LocalStore.getInstance() == null ? null : LocalStore.getInstance().getToken();
    }

    public static boolean isRefreshing() {
        return refreshing;
    }

    public static void refreshToken(final Context context, boolean force, final RefreshCallback callback) {
        final Token saved = getToken();
        // A cache hit needs all four conditions, and force skips the check entirely. On a hit the
        // callback still receives true, so callers can handle both paths the same way.
        if (!force && saved != null && saved.active == 1 && !StringUtils.isEmpty(saved.addamToken)
                && StringUtils.equals(saved.submitDate, TimeUtils.currentDateString())) {
            if (callback != null) {
                callback.onRefreshed(true);
            }
            return;
        }
        refreshing = true;
        HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
            @Override
            public void run() {
                DamModels.TokenReq req = DamModels.TokenReq.newBuilder()
                        .setPversion("1.8")
                        .setApp(AppInfoHolder.buildDamApp(context))
                        .setDevice(DamDeviceBuilder.buildDamDevice(context))
                        .build();
                HttpClientHolder.getClient().post(EndpointUrls.getTokenUrl(), req.toByteArray(), new HttpClient.ResponseCallback() {
                    @Override
                    public void onResponse(HttpClient.Request2 response) {
                        boolean ok = false;
                        if (response.success && response.responseBody != null && response.responseBody.length > 0) {
                            try {
                                DamModels.TokenResp resp = DamModels.TokenResp.parseFrom(response.responseBody);
                                // A response counts as ok only when it parses as a TokenResp with
                                // a non-empty token. A parse error is logged and leaves ok false.
                                ok = !StringUtils.isEmpty(resp.getToken());
                            } catch (Exception e) {
                                Logger.error("Token response unreadable: " + e);
                            }
                        }
                        if (ok) {
                            Token token = new Token();
                            token.setAddamTokenBytes(response.responseBody);
                            token.submitDate = TimeUtils.currentDateString();
                            // submitCount continues from the token read when the call began, so 3
                            // becomes 4; with no earlier token it starts at 1.
                            token.submitCount = (saved == null ? 0 : saved.submitCount) + 1;
                            token.active = 1;
                            LocalStore.getInstance().saveToken(token);
                        } else {
                            Logger.warn("Refresh token FAILED, code " + response.statusCode);
                        }
                        refreshing = false;
                        if (callback != null) {
                            callback.onRefreshed(ok);
                        }
                    }
                });
            }
        });
    }
}
