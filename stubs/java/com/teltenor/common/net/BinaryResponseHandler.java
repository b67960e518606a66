// Stands in for the async HTTP library's binary response handler that the ad SDK carries under its own package.
package com.teltenor.common.net;

import android.os.Looper;

import com.teltenor.device.net.AsyncResponseHandler;

import org.apache.http.Header;

/**
 * Accepts an answer only when its Content-Type is one of the allowed types.
 */
public abstract class BinaryResponseHandler extends AsyncResponseHandler {
    private final String[] allowedContentTypes;

    public BinaryResponseHandler(String[] allowedContentTypes, Looper looper) {
        super(looper);
        this.allowedContentTypes = allowedContentTypes;
    }

    @Override
    protected Throwable check(Header[] headers) {
        if (headers != null) {
            for (Header h : headers) {
                if ("Content-Type".equalsIgnoreCase(h.getName())) {
                    String type = h.getValue().split(";")[0].trim();
                    for (String allowed : allowedContentTypes) {
                        if (allowed.equalsIgnoreCase(type)) {
                            return null;
                        }
                    }
                    return new java.io.IOException("Content-Type not allowed: " + type);
                }
            }
        }
        // No Content-Type header means acceptance here, whereas android-async-http fails unless
        // exactly one is present.
        return null;
    }
}
