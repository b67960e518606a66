/*
 * Parses an HTTP answer into the caller's class on Volley's worker thread and hands it to the
 * listener on delivery. On failure it reads the meta block of the error body and, when that works,
 * replaces Volley's error with an ApiError. A body it cannot read leaves the original error
 * unchanged.
 */
package com.sysato.me.api.base;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/**
 * A request whose JSON answer Gson reads into the given class. An answer with an error status whose
 * body carries a meta block reaches the error listener as an ApiError with the meta code.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * One Gson shared by all requests; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    private final Class<T> clazz;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        this(Method.GET, url, clazz, listener, errorListener);
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener drops the result, while errors still reach the error listener.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = gson.fromJson(json, clazz);
            // Gson returns null for an empty body, so an empty success answer becomes a ParseError
            // rather than a null result.
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            // The cache entry is computed but never kept, since the shared queue uses NoCache.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        NetworkResponse response = volleyError.networkResponse;
        // Timeouts and connection failures have no response, and an empty body has no meta; both
        // keep the original error.
        if (response == null || response.data == null || response.data.length == 0) {
            return volleyError;
        }
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            JsonObject body = new JsonParser().parse(json).getAsJsonObject();
            JsonObject meta = body.getAsJsonObject("meta");
            // Without meta.code the body is not an API error answer, so Volley's error stands.
            if (meta == null || !meta.has("code")) {
                return volleyError;
            }
            TimeRange range = null;
            if (meta.has("range") && meta.get("range").isJsonObject()) {
                range = gson.fromJson(meta.get("range"), TimeRange.class);
            }
            // For example {"meta":{"code":5}} gives an ApiError with status code 5 and a null
            // range.
            return new ApiError(response, meta.get("code").getAsInt(), range);
        } catch (RuntimeException e) {
            return volleyError;
        } catch (UnsupportedEncodingException e) {
            return volleyError;
        }
    }
}
