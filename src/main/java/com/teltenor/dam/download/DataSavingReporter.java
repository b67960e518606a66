/*
 * Sends a one-off GET that asks for only the first byte of a URL and logs whether it succeeded or
 * failed; the caller gets no result back. The credentials that setAuth stores in static fields are
 * read on each call, so setAuth must run before a request for the auth header to be included.
 */
package com.teltenor.dam.download;

import android.os.Looper;

import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.net.AsyncResponseHandler;
import com.teltenor.device.net.SyncHttpClient;

import org.apache.http.Header;

public class DataSavingReporter {

  private static String authKey = "";
  private static String authSecret = "";

  public static void sendDataSavingRequest(final String url) {
    SyncHttpClient client = new SyncHttpClient();

    // The header is added only when both values are non-empty; its name is the key and its value
    // is the secret.
    if (!StringUtils.isEmpty(authKey) && !StringUtils.isEmpty(authSecret)) {
      client.addHeader(authKey, authSecret);
    }
    client.setRetry(0, 0);
    client.setTimeout(3000);
    client.setFollowRedirects(true);
    // The HTTP range bytes=0-0 requests just the first byte of the body, so the request transfers
    // almost no data.
    client.addHeader("Range", "bytes=0-0");

    AsyncResponseHandler handler =
        new AsyncResponseHandler(Looper.getMainLooper()) {

          @Override
          public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Logger.debug("Sending data saving request for URL " + url + " SUCCESS " + statusCode);
          }

          @Override
          public void onFailure(
              int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Logger.debug("Sending data saving request for URL " + url + " FAILED " + statusCode);
          }
        };

    client.get(url, handler);
  }

  /**
   * Affects every later request from any caller; passing an empty key or secret stops the header
   * being sent.
   */
  public static void setAuth(String key, String secret) {
    authKey = key;
    authSecret = secret;
  }
}
