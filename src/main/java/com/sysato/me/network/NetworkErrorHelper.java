/*
 * Classifies Volley errors by their class and turns them into app reactions or numeric codes. The
 * is* predicates are plain instanceof tests that handleServerError and getErrorCode build on.
 * handleServerError reads a status code and, for account or server-upgrade codes, sends ordered
 * broadcasts through the given Context. getErrorCode maps any error to a single int.
 */
package com.sysato.me.network;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.sysato.me.api.base.ApiError;
import com.sysato.me.util.log.LogManager;

public class NetworkErrorHelper {

    public static boolean isTimeoutError(VolleyError vError) {
        return (vError instanceof TimeoutError);
    }

    public static boolean isNetworkError(VolleyError vError) {
        return (vError instanceof NetworkError) || (vError instanceof NoConnectionError);
    }

    public static boolean isServerError(VolleyError vError) {
        return (vError instanceof ServerError) || (vError instanceof AuthFailureError);
    }

    public static boolean isParseError(VolleyError vError) {
        return (vError instanceof ParseError);
    }

    public static boolean isApiError(VolleyError vError) {
        return (vError instanceof ApiError);
    }

    /**
     * Returns true only for 401 or 403 with a non-null context, after the account-error broadcast.
     * Every other path returns false, including a null error or a null networkResponse.
     */
    public static boolean handleServerError(VolleyError volleyError, Context context) {
        if (volleyError != null && volleyError.networkResponse != null) {
            int code;
            // An ApiError supplies its own status code instead of the HTTP one, but
            // networkResponse must still be non-null to reach this point.
            if (isApiError(volleyError)) {
                code = ((ApiError) volleyError).getStatusCode();
            } else {
                code = volleyError.networkResponse.statusCode;
            }

            LogManager.verbose("WZErrorHelper", "handleServerError statusCode : " + code);

            switch (code) {
                case 401:
                case 403: {
                    // With a null context nothing is sent and control goes to the break, so the
                    // call returns false.
                    if (context != null) {
                        Intent intent = new Intent("com.sysato.me.broadcast.Account.ACCOUNT_ERROR");
                        intent.putExtra("account_error_code", code);
                        context.sendOrderedBroadcast(intent, null);
                        return true;
                    }
                }
                break;
                // Server is being upgraded; the broadcast is sent but the error is not treated as handled
                case 1000000:
                    if (context != null) {
                        Intent intent = new Intent("com.sysato.me.broadcast.SERVER_UPGRADING");
                        if (isApiError(volleyError)) {
                            ApiError apiError = (ApiError)volleyError;
                            // The range is attached as JSON only when it is present; receivers get
                            // the broadcast either way.
                            if (apiError.range != null) {
                                intent.putExtra("server_upgrading_info", new Gson().toJson(apiError.range));
                            }
                        }
                        context.sendOrderedBroadcast(intent, null);
                    }
                    break;
            }
        }

        return false;
    }

    public static int getErrorCode(VolleyError volleyError) {
        // This default is returned when no check below matches, including for a null error, since
        // instanceof is false for null.
        int errorCode = 100000000;

        // The checks run in this order and the first match wins, so an ApiError always reports its
        // own status code.
        if (isApiError(volleyError)) {
            errorCode = ((ApiError) volleyError).getStatusCode();
        } else if(isParseError(volleyError)) {
            errorCode = 10000001;
        } else if (isNetworkError(volleyError) || isTimeoutError(volleyError)) {
            errorCode = 20000001;
        } else if (isServerError(volleyError)) {
            // ServerError and AuthFailureError report the HTTP status from the response.
            errorCode = volleyError.networkResponse.statusCode;
        }

        return errorCode;
    }
}
