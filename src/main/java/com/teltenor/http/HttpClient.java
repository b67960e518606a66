/*
 * Wraps one synchronous and one asynchronous HTTP client that share a timeout, no retries, a
 * content type and common headers. Each call builds a Request2 holding method, URL, headers and
 * body. executeSync or executeAsync sends it by method, and an AsyncResponseHandler writes
 * success, error, status code and response body back into that same object. The sync path returns
 * the filled Request2, while the async path hands it to a ResponseCallback.
 */
package com.teltenor.http;

import android.os.Looper;

import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.net.AsyncHttpClient;
import com.teltenor.device.net.AsyncResponseHandler;
import com.teltenor.device.net.SyncHttpClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class HttpClient {

    /**
     * Two separate clients; setCommonHeader adds each header to both so they stay in step.
     */
    private SyncHttpClient syncClient  = new SyncHttpClient();
    private AsyncHttpClient asyncClient = new AsyncHttpClient();

    /**
     * commonHeaders are carried inside each Request2, and contentType is passed to every POST and
     * PUT.
     */
    private Header[] commonHeaders = null;
    private String contentType = null;

    public static final Header[] PROTOBUF_HEADERS = {
            new BasicHeader("Content-Type", "application/x-protobuf"),
            new BasicHeader("Accept", "application/x-protobuf"),
            new BasicHeader("Connection", "close")
    };

    public static final Header[] JSON_HEADERS = {
            new BasicHeader("Content-Type", "application/json"),
            new BasicHeader("Accept", "application/json")
    };

    /**
     * Retries are disabled on both clients and both get the same timeout. commonHeaders is stored
     * by reference, as given.
     */
    public HttpClient(Header[] commonHeaders, int timeout, String contentType) {
        this.commonHeaders = commonHeaders;
        this.contentType = contentType;

        syncClient.setRetry(0, 0);
        syncClient.setTimeout(timeout);

        asyncClient.setRetry(0, 0);
        asyncClient.setTimeout(timeout);
    }

    ///! Interface For Synchronize Call
    ///!
    public Request2 postSync(String url, byte[] postBody) {
        // POST sends only the common headers; it has no per-call headers like getWithHeaders.
        Request2 request2 = new Request2("POST", url, commonHeaders, contentType, postBody);
        return executeSync(request2);
    }

    /**
     * Sends through syncClient, which calls the handler before returning, and always returns the
     * same Request2 object that was passed in.
     */
    private Request2 executeSync(final Request2 request2) {
        // A single-element array lets the anonymous handler store the result, since captured
        // locals must be final.
        final Request2 result[] = {request2};

        AsyncResponseHandler handler = new AsyncResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.info("Requesting[DONE " + statusCode + "][" + request2.method + "][" + request2.url + "]");

                request2.success = true;
                request2.error = null;
                request2.statusCode = statusCode;
                // A 204 success always yields a zero-length array, whatever body the handler
                // received.
                request2.responseBody = (statusCode == 204) ? (new byte[0]) : responseBody;

                result[0] = request2;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.info("Requesting[FAILED.][" + statusCode + "][" + request2.method + "][" + request2.url + "]\n" + error.toString());

                request2.success = false;
                request2.error = error;
                request2.statusCode = statusCode;
                request2.responseBody = responseBody;

                result[0] = request2;
            }
        };

        Logger.info("Requesting[ING.][" + request2.method + "][" + request2.url + "]");

        // These are separate ifs, but the method strings exclude each other, so at most one branch
        // runs. Any method other than GET, POST or PUT sends nothing and leaves request2 with its
        // defaults.
        if (StringUtils.equals(request2.method, "GET")) {
            // GET sends no entity and uses request2.headers, which already hold the common headers
            // when this class builds the request.
            syncClient.get(null, request2.url, request2.headers, null, handler);
        }

        if (StringUtils.equals(request2.method, "POST")) {
            ByteArrayEntity entity = new ByteArrayEntity(request2.requestBody);
            syncClient.post(null, request2.url, request2.headers, entity, contentType, handler);
        }

        if (StringUtils.equals(request2.method, "PUT")) {
            ByteArrayEntity entity = new ByteArrayEntity(request2.requestBody);
            syncClient.put(null, request2.url, request2.headers, entity, contentType, handler);
        }

        return result[0];
    }

    ///! Interface For Asynchronous Call
    ///!
    public void get(String url, ResponseCallback responseCallback) {
        getWithHeaders(url, null, responseCallback);
    }

    /**
     * Logs first, then ignores a key or value that StringUtils.isEmpty reports as empty. Otherwise
     * the header is added to both clients' own headers, separate from the commonHeaders array
     * carried by Request2.
     */
    public void setCommonHeader(String key, String value) {
        Logger.info("Set common http header [" + key + ":" + value + "]");

        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
            return;
        }

        syncClient.addHeader(key, value);
        asyncClient.addHeader(key, value);
    }

    public void post(String url, byte[] postBody, ResponseCallback responseCallback) {
        Request2 request2 = new Request2("POST", url, commonHeaders, contentType, postBody);
        executeAsync(request2, responseCallback);
    }

    /**
     * headers is a flat array of alternating keys and values, appended after the common headers.
     * With an odd length the last key is dropped. Example: {"A","1","B"} has length 3, and 3/2 = 1
     * pair, so only A: 1 is added.
     */
    public void getWithHeaders(String url, String[] headers, ResponseCallback responseCallback) {
        ArrayList<Header> basicHeaders = new ArrayList<Header>();

        if (commonHeaders != null) {
            // Copies commonHeaders into a new list, so adding per-call headers never changes the
            // shared array.
            basicHeaders = new ArrayList<Header>(Arrays.asList(commonHeaders));
        }

        if (headers != null) {
            for (int i = 0; i < headers.length / 2; ++i) {
                String key = headers[(i * 2) + 0];
                String value = headers[(i * 2) + 1];
                basicHeaders.add(new BasicHeader(key, value));
            }
        }

        Header allHeaders[] = new Header[basicHeaders.size()];
        basicHeaders.toArray(allHeaders);

        // GET carries no body; contentType is still recorded on the request.
        Request2 request2 = new Request2("GET", url, allHeaders, contentType, null);
        executeAsync(request2, responseCallback);
    }

    /**
     * Sends through asyncClient, whose handler calls back on the main looper. The callback receives
     * the same Request2 on success and on failure, and a null callback is allowed.
     */
    private void executeAsync(final Request2 request2, final ResponseCallback callback) {
        AsyncResponseHandler handler = new AsyncResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Logger.info("Requesting[DONE " + statusCode + "][" + request2.method + "][" + request2.url + "]");

                request2.success = true;
                request2.error = null;
                request2.statusCode = statusCode;
                request2.responseBody = (statusCode == 204) ? (new byte[0]) : responseBody;

                if (callback != null) {
                    callback.onResponse(request2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Logger.info("Requesting[FAILED.][" + statusCode + "][" + request2.method + "][" + request2.url + "]\n" + error.toString());

                request2.success = false;
                request2.error = error;
                request2.statusCode = statusCode;
                request2.responseBody = responseBody;

                if (callback != null) {
                    callback.onResponse(request2);
                }
            }
        };

        // Sends by method as executeSync does. For an unknown method no request is sent, so the
        // callback is never called.
        if (StringUtils.equals(request2.method, "GET")) {
            asyncClient.get(null, request2.url, request2.headers, null, handler);
        }

        if (StringUtils.equals(request2.method, "POST")) {
            ByteArrayEntity entity = new ByteArrayEntity(request2.requestBody);
            asyncClient.post(null, request2.url, request2.headers, entity, contentType, handler);
        }

        if (StringUtils.equals(request2.method, "PUT")) {
            ByteArrayEntity entity = new ByteArrayEntity(request2.requestBody);
            asyncClient.put(null, request2.url, request2.headers, entity, contentType, handler);
        }

        Logger.info("Requesting[ING.][" + request2.method + "][" + request2.url + "]");
    }

    /**
     * Callback interface for delivering a finished request.
     */
    public interface ResponseCallback {
        /**
         * Called when a request has finished, successfully or not.
         *
         * @param response The finished {@link Request2}.
         */
        public void onResponse(Request2 response);
    }

    /**
     * Mutable request and result record. Method, URL, headers and content type are package-private
     * and set by the constructor. The public result fields start as not successful, null and
     * status 0 until a handler fills them.
     */
    public static class Request2 {
        public boolean success = false;
        public Throwable error = null;
        public byte[] responseBody = null;
        public byte[] requestBody = null;
        public int statusCode = 0;

        String method;
        String url;
        Header[] headers;
        String contentType;

        public Request2(String method, String url, Header[] headers, String contentType, byte[] requestBody) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.contentType = contentType;
            this.requestBody = requestBody;
        }
    }

}
