/*
 * Fetches a URL's bytes and passes them to a ResponseCallback. The callback gets the bytes on a
 * non-empty success, and null for an empty URL, an empty 2xx body, or any failure. The empty-URL
 * case is posted to a main-looper Handler, so the callback runs later instead of inside load.
 * Credentials live in static fields that setAuth sets and that every instance shares.
 */
package com.teltenor.dam.download;

import android.os.Handler;
import android.os.Looper;

import com.teltenor.device.StringUtils;
import com.teltenor.common.net.BinaryResponseHandler;
import com.teltenor.device.net.SyncHttpClient;

import org.apache.http.Header;

public class HttpRequester {

  private Handler handler;

  private SyncHttpClient client;

  private static String authKey = "";
  private static String authSecret = "";

  public HttpRequester() {
    client = new SyncHttpClient();
    handler = new Handler(Looper.getMainLooper());
  }

  public static void setAuth(String key, String secret) {
    authKey = key;
    authSecret = secret;
  }

  public void load(String url, final ResponseCallback callback) {
    // A null or empty URL never reaches the network.
    if (StringUtils.isEmpty(url)) {
      handler.post(
          new Runnable() {

            @Override
            public void run() {
              if (callback != null) {
                callback.onResponse(null);
              }
            }
          });

      return;
    }

    // The auth header goes on this instance's client only when both the key and the secret are
    // non-empty.
    if (!StringUtils.isEmpty(authKey) && !StringUtils.isEmpty(authSecret)) {
      client.addHeader(authKey, authSecret);
    }

    // This local variable hides the Handler field of the same name, which only the empty-URL
    // branch uses.
    BinaryResponseHandler handler =
        new BinaryResponseHandler(
            new String[] {
              "application/octet-stream",
              "application/json",
              "application/xml",
              "image/jpeg",
              "image/png",
              "image/gif"
            },
            Looper.getMainLooper()) {

          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // For example, a 200 response with a zero-length body reaches the callback as null,
            // just like a failure.
            if (statusCode >= 200
                && statusCode <= 299
                && responseBody != null
                && responseBody.length == 0) {
              // an empty successful body is reported as no data
              responseBody = null;
            }
            if (callback != null) {
              callback.onResponse(responseBody);
            }
          }

          @Override
          public void onFailure(
              int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Status and body are ignored, so a caller cannot tell a failed request from an empty
            // successful one.
            if (callback != null) {
              callback.onResponse(null);
            }
          }
        };

    client.get(url, handler);
  }

  /**
   * Receives the response bytes, or null whenever there is no usable data.
   */
  public interface ResponseCallback {
    void onResponse(byte[] response);
  }
}
