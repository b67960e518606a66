// Stands in for the async HTTP library's blocking client that the ad SDK carries under its own package.
package com.teltenor.device.net;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Sends on the calling thread and calls the handler there before returning.
 */
public class SyncHttpClient extends AsyncHttpClient {
    public void get(String url, AsyncResponseHandler handler) {
        get(null, url, null, null, handler);
    }

    @Override
    void submit(String method, String url, Header[] extra, HttpEntity entity, String contentType, AsyncResponseHandler handler) {
        handler.synchronous = true;
        execute(method, url, extra, entity, contentType, handler);
    }
}
