/*
 * Lazily creates one HttpClient configured for protobuf content on the first getClient call, then
 * returns that same client from every later call.
 */
package com.teltenor.dam.download;

import com.teltenor.http.HttpClient;

public class HttpClientHolder {
  private HttpClient client;

  private static HttpClientHolder instance;

  private HttpClientHolder() {
    client = new HttpClient(HttpClient.PROTOBUF_HEADERS, 5000, "application/x-protobuf");
  }

  public static HttpClient getClient() {
    return HttpClientHolder.getInstance().client;
  }

  private static HttpClientHolder getInstance() {
    if (instance == null) {
      instance = new HttpClientHolder();
    }

    return instance;
  }
}
