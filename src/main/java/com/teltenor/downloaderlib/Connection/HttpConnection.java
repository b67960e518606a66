/*
 * Implements IDMNetworkConnection with HttpURLConnection. The constructor opens the connection
 * with timeouts from ConnectionConfig; headers are then added, execute connects, and the code,
 * header fields and body stream are read. Redirects are not followed, so a 3xx code and its
 * Location header come back to the caller.
 */
package com.teltenor.downloaderlib.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 基于HttpURLConnection的下载连接；不自动跟随跳转，由调用者处理302
 */
public class HttpConnection implements IDMNetworkConnection {
    public static class ConnectionConfig {
        /**
         * Both timeouts are in milliseconds, 15 s by default, and are read only when a connection
         * is constructed.
         */
        int connectTimeout = 15000;
        int readTimeout = 15000;

        public void setConnectTimeout(int millis) {
            connectTimeout = millis;
        }

        public void setReadTimeout(int millis) {
            readTimeout = millis;
        }
    }

    private final HttpURLConnection connection;

    public HttpConnection(String url, ConnectionConfig config) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(config.connectTimeout);
        connection.setReadTimeout(config.readTimeout);
        connection.setInstanceFollowRedirects(false);
    }

    @Override
    public void addHeader(String name, String value) {
        // Headers must be added before execute; HttpURLConnection refuses request properties once
        // connected.
        connection.addRequestProperty(name, value);
    }

    @Override
    public void execute() throws IOException {
        connection.connect();
    }

    @Override
    public int getResponseCode() throws IOException {
        // getResponseCode connects by itself if execute has not run.
        return connection.getResponseCode();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }
}
