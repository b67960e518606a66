// Stands in for the async HTTP library's client that the ad SDK carries under its own package; sends through HttpURLConnection.
package com.teltenor.device.net;

import android.content.Context;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on a pool thread and hands the result to the response handler.
 */
public class AsyncHttpClient {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * Zero by default, so a request is tried once unless setRetry is called, while the async HTTP
     * library's client retries five times, 1.5 s apart, by default.
     */
    private int retries = 0;
    private int retryDelay = 0;
    private int timeout = 10000;
    private boolean followRedirects = true;

    public void setRetry(int retries, int delayMillis) {
        this.retries = retries;
        this.retryDelay = delayMillis;
    }

    public void setTimeout(int millis) {
        this.timeout = millis;
    }

    public void setFollowRedirects(boolean follow) {
        this.followRedirects = follow;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void get(Context context, String url, Header[] extra, Object params, AsyncResponseHandler handler) {
        // params and context are ignored here, unlike the async HTTP library, whose get appends
        // params to the URL as a query string and can cancel requests by context.
        submit("GET", url, extra, null, null, handler);
    }

    public void post(Context context, String url, Header[] extra, HttpEntity entity, String contentType, AsyncResponseHandler handler) {
        submit("POST", url, extra, entity, contentType, handler);
    }

    public void put(Context context, String url, Header[] extra, HttpEntity entity, String contentType, AsyncResponseHandler handler) {
        submit("PUT", url, extra, entity, contentType, handler);
    }

    void submit(final String method, final String url, final Header[] extra, final HttpEntity entity,
                final String contentType, final AsyncResponseHandler handler) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                execute(method, url, extra, entity, contentType, handler);
            }
        });
    }

    void execute(String method, String url, Header[] extra, HttpEntity entity, String contentType, AsyncResponseHandler handler) {
        IOException last = null;
        for (int attempt = 0; attempt <= retries; attempt++) {
            if (attempt > 0 && retryDelay > 0) {
                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    break;
                }
            }
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setInstanceFollowRedirects(followRedirects);
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                if (extra != null) {
                    for (Header h : extra) {
                        conn.setRequestProperty(h.getName(), h.getValue());
                    }
                }
                if (entity != null) {
                    if (contentType != null) {
                        conn.setRequestProperty("Content-Type", contentType);
                    }
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    entity.writeTo(out);
                    out.close();
                }
                int status = conn.getResponseCode();
                InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
                byte[] body = in == null ? null : readAll(in);
                handler.deliver(status, responseHeaders(conn), body, null);
                return;
            } catch (IOException e) {
                // Any IOException leads to another attempt here, while the async HTTP library's
                // retry handler does not retry unknown hosts or SSL errors.
                last = e;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        handler.deliver(0, null, null, last != null ? last : new IOException("request cancelled"));
    }

    private static Header[] responseHeaders(HttpURLConnection conn) {
        List<Header> list = new ArrayList<Header>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            if (e.getKey() != null) {
                for (String v : e.getValue()) {
                    list.add(new BasicHeader(e.getKey(), v));
                }
            }
        }
        return list.toArray(new Header[list.size()]);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
