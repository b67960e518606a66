/*
 * Carries the meta code that GsonRequest.parseNetworkError reads from a failed answer; statusCode
 * is that meta code, not the HTTP status, which stays in networkResponse.
 */
package com.sysato.me.api.base;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * An answer whose meta block reports a failure: the meta code, and the maintenance window when the
 * server sends one.
 */
public class ApiError extends VolleyError {

    private final int statusCode;

    public TimeRange range;

    public ApiError(NetworkResponse response, int statusCode, TimeRange range) {
        super(response);
        this.statusCode = statusCode;
        this.range = range;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
