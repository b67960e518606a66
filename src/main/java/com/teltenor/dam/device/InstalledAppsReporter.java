/*
 * Uploads the installed-app list as a JSON body through the shared HttpQueue, so the caller's
 * thread never waits on the network. The outcome is only logged; nothing is retried or stored
 * after a failure.
 */
package com.teltenor.dam.device;

import android.content.Context;

import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.models.store.InstAppList;
import com.teltenor.device.Logger;
import com.teltenor.device.net.AsyncResponseHandler;
import com.teltenor.device.net.SyncHttpClient;
import com.teltenor.http.HttpQueue;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 上传已安装应用列表（JSON）
 */
public class InstalledAppsReporter {
    public static void uploadInstalledApps(Context context, final String appId, final InstAppList apps) {
        // A null list sends nothing; any non-null list is posted.
        if (apps == null) {
            return;
        }
        HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
            @Override
            public void run() {
                SyncHttpClient client = new SyncHttpClient();
                // Five-second timeout, set on each run because every run creates a new client.
                client.setTimeout(5000);
                // appId is appended to the query string as the appkey parameter exactly as given.
                String url = EndpointUrls.getInstalledAppsUrl() + "?appkey=" + appId;
                client.post(null, url, null, new ByteArrayEntity(apps.toJsonString().getBytes()), "application/json",
                        new AsyncResponseHandler(null) {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                Logger.info("Upload installed apps SUCCESS " + statusCode);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                Logger.warn("Upload installed apps FAILED " + statusCode);
                            }
                        });
            }
        });
    }
}
