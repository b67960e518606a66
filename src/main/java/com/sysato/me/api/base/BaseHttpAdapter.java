/*
 * Shares one lazily built request queue and the header maps among the API classes. dispatch
 * creates and starts the queue on first use, and the flag set through setAuthEnabled decides
 * whether getAuthHeaders adds the saved token.
 */
package com.sysato.me.api.base;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import com.sysato.me.config.AppSettings;
import com.sysato.me.model.vo.AuthInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's one Volley queue and the headers the API classes send.
 */
public class BaseHttpAdapter {

    private static RequestQueue requestQueue;

    /**
     * Starts false, so until setAuthEnabled(true) is called, auth requests carry no token.
     */
    private static boolean authEnabled = false;

    /**
     * Synchronized so two threads calling dispatch at once cannot each build a queue.
     */
    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // NoCache stores nothing, so every request goes to the network.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            // Without start the dispatcher threads never run and added requests would wait
            // forever.
            requestQueue.start();
        }
        return requestQueue;
    }

    public static void dispatch(Request<?> request) {
        getRequestQueue().add(request);
    }

    public static void setAuthEnabled(boolean enabled) {
        authEnabled = enabled;
    }

    /**
     * A new map each call, so callers may add their own headers to it.
     */
    public static Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * The default headers, with the saved access token as a bearer token while auth is enabled.
     */
    public static Map<String, String> getAuthHeaders() {
        Map<String, String> headers = getDefaultHeaders();
        if (authEnabled) {
            AuthInfo authInfo = AppSettings.getInstance().getAuthInfo();
            // A null or empty token adds no header rather than a bare Bearer prefix.
            if (authInfo != null && authInfo.getAccessToken() != null && authInfo.getAccessToken().length() > 0) {
                headers.put("Authorization", "Bearer " + authInfo.getAccessToken());
            }
        }
        return headers;
    }
}
