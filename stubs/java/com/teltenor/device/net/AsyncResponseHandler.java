// Stands in for the async HTTP library's response handler that the ad SDK carries under its own package.
package com.teltenor.device.net;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

/**
 * Receives the outcome of one request: onSuccess for a status below 300, onFailure otherwise
 * (status 0 when no answer came). In synchronous mode the calls run on the requesting thread,
 * else on the looper given.
 */
public abstract class AsyncResponseHandler {
    private final Handler handler;
    boolean synchronous;

    public AsyncResponseHandler(Looper looper) {
        // A null looper means the main looper here, while the async HTTP library's handler takes
        // the calling thread's looper instead.
        handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /** Lets a subclass refuse an answer, e.g. by its content type; null accepts it. */
    protected Throwable check(Header[] headers) {
        return null;
    }

    void deliver(final int status, final Header[] headers, final byte[] body, final Throwable error) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Throwable refused = error == null ? check(headers) : error;
                if (refused == null && status < 300) {
                    onSuccess(status, headers, body);
                } else {
                    onFailure(status, headers, body, refused);
                }
            }
        };
        if (synchronous) {
            r.run();
        } else {
            handler.post(r);
        }
    }
}
