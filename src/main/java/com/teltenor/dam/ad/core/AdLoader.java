/*
 * Requests ads for one placement from the supply endpoint and reports the outcome through
 * LoadCallback. loadAds moves the work onto HttpQueue. There, doLoadAds first checks the
 * per-position RetryThrottle and the daily block flag, then builds a protobuf BidRequest from the
 * stored token, app and device data and posts it. handleLoadResponse maps the reply to a result
 * code and updates the throttle: a 204 records a failure, and a parsed response resets it. The
 * fields are read when the queued task runs, not when loadAds is called.
 */
package com.teltenor.dam.ad.core;

import android.os.Handler;
import android.os.Looper;

import com.teltenor.dam.device.AppInfoHolder;
import com.teltenor.dam.device.DamDeviceBuilder;
import com.teltenor.dam.device.DeviceInfo;
import com.teltenor.dam.device.LocalStore;
import com.teltenor.dam.device.TokenManager;
import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.dam.models.store.Token;
import com.teltenor.device.AppContext;
import com.teltenor.device.Constants;
import com.teltenor.device.Logger;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.google.protobuf.InvalidProtocolBufferException;
import com.teltenor.http.HttpClient;
import com.teltenor.http.HttpQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdLoader
{
  public interface LoadCallback
  {
    /**
     * handleResult is 1 for success and 2 for failure. data is always a list, empty on failure.
     * code is the HTTP status or one of the local codes 250, 251 and 252.
     */
    void onAdsLoaded(int handleResult, Object data, int code);
  }

  private String positionId;

  /**
   * Main-thread handler that delivers the early-exit results from doLoadAds.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  private String protocolVersion = "1.8";

  /**
   * Requested ad size: 512x512 with no extra height until a setter changes it.
   */
  private int height = 512;
  private int width = 512;
  private int extHeight = 0;

  private int positionType = 0;

  private int adCount = 1;

  public AdLoader()
  {
    this.positionId = "1";
  }

  public void setPositionId(String positionId)
  {
    this.positionId = positionId;
  }

  public void setPositionType(int positionType)
  {
    this.positionType = positionType;
  }

  public void setAdCount(int count)
  {
    adCount = count;
  }

  /**
   * Also resets extHeight to 0. For example, setSizeWithExtHeight(320, 50, 20) followed by
   * setSize(320, 50) sends an extheight of 0.
   */
  public void setSize(int width, int height)
  {
    setSizeWithExtHeight(width, height, 0);
  }

  public void setSizeWithExtHeight(int width, int height, int extHeight)
  {
    this.width = width;
    this.height = height;
    this.extHeight = extHeight;
  }

  /**
   * Returns at once; the request is built and sent from the HttpQueue task.
   */
  public void loadAds(final LoadCallback callback)
  {
    HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
      @Override
      public void run() {
        doLoadAds(callback);
      }
    });
  }

  private DamModels.BidRequest buildBidRequest()
  {
    // With no stored token, the token and damid fields are sent as empty strings.
    String tokenId = "";
    String damId = "";

    Token token = TokenManager.getToken();

    if (token != null) {
      tokenId = token.getTokenidFromAddamToken();
      damId = token.getDamidFromAddamToken();
    }

    DamModels.DamPosition.Builder positionBuilder = DamModels.DamPosition.newBuilder();

    // An empty position id falls back to "1", the same value the constructor sets.
    positionBuilder.setPositionid(StringUtils.isEmpty(this.positionId) ? "1" : this.positionId);
    positionBuilder.setWidth(this.width);
    positionBuilder.setHeight(this.height);
    positionBuilder.setExtheight(this.extHeight);

    positionBuilder.setAdmaxcount(adCount);
    positionBuilder.setActiontype(1);
    positionBuilder.setContenttype(0);
    positionBuilder.setType(positionType);

    final DamModels.DamPosition position = positionBuilder.build();
    String mid = damId;
    final DamModels.DamApp app = AppInfoHolder.buildDamApp(AppContext.appContext);

    // The device record's damid is replaced by the one taken from the token.
    final DamModels.DamDevice device =
        DamDeviceBuilder.buildDamDevice(AppContext.appContext).toBuilder()
        .setDamid(mid).build();

    // Network types not matched below are sent as UNKNOWN.
    DamModels.NetworkType ConnectNetworkType = DamModels.NetworkType.UNKNOWN;

    if (DamDeviceBuilder.getInstance().getNetworkType() == DeviceInfo.NetworkType.Wifi) {
      ConnectNetworkType = DamModels.NetworkType.CELLULAR_NETWORK_WWAN;
    } else if (DamDeviceBuilder.getInstance().getNetworkType() == DeviceInfo.NetworkType.WWAN2G) {
      ConnectNetworkType = DamModels.NetworkType.CELLULAR_NETWORK_2G;
    } else if (DamDeviceBuilder.getInstance().getNetworkType() == DeviceInfo.NetworkType.WWAN3G) {
      ConnectNetworkType = DamModels.NetworkType.CELLULAR_NETWORK_3G;
    } else if (DamDeviceBuilder.getInstance().getNetworkType() == DeviceInfo.NetworkType.WWAN4G) {
      ConnectNetworkType = DamModels.NetworkType.CELLULAR_NETWORK_4G;
    }

    // Each request gets a fresh random UUID as reqid and the current time formatted with
    // Constants.DATE_TIME_MILLIS.
    DamModels.BidRequest bidRequest = DamModels.BidRequest.newBuilder()
        .setPversion(this.protocolVersion)
        .setReqid(UUID.randomUUID().toString())
        .setToken(tokenId)
        .setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS))
        .setPlatform("2")
        .setPosition(position)
        .setApp(app)
        .setDevice(device)
        .setNetwork(ConnectNetworkType)
        .setPType(DamModels.PriorityType.AUTO)
        .build();

    return bidRequest;
  }

  private DamModels.BidResponse parseBidResponse(byte[] responseBody)
  {
    DamModels.BidResponse bidResponse = null;

    // An empty body and bytes that fail to parse both yield null, which the caller treats as a
    // failed load.
    if (responseBody.length != 0) {
      try {
        bidResponse = DamModels.BidResponse.parseFrom(responseBody);
      } catch (InvalidProtocolBufferException e) {
        e.printStackTrace();
      }
    }

    return bidResponse;
  }

  private void handleLoadResponse(
      final LoadCallback callback, HttpClient.Request2 request)
  {
    // Transport errors and unsuccessful requests pass the raw status code to the callback.
    if (request.error != null || !request.success) {
      notifyCallback(callback, null, false, request.statusCode);
    } else {
      // A 204 means no ad was returned. It counts as a failure on this position's throttle, which
      // can hold back the next load through isRetryDue.
      if (request.statusCode == 204) {
        Logger.info("AdLoader [code : " + request.statusCode + "] got NO_CONTENT response");

        RetryThrottle retryThrottle =
            RetryThrottle.ThrottleRegistry.getInstance().getThrottle(positionId);

        retryThrottle.recordFailure();

        notifyCallback(callback, null, false, request.statusCode);
      } else {
        DamModels.BidResponse response = parseBidResponse(request.responseBody);

        if (response == null) {
          Logger.info("AdLoader [code : " + request.statusCode + "] get a null BidResponse");

          notifyCallback(callback, null, false, request.statusCode);
        } else if (response.getRespcode() == 2) { // token 无效
          Logger.info("Ad response is invalid token, force refresh token and retry again");

          if (!TokenManager.isRefreshing()) {
            TokenManager.refreshToken(AppContext.appContext, true, null);
          }

          notifyCallback(callback, null, false, 252);
        } else {
          RetryThrottle retryThrottle =
              RetryThrottle.ThrottleRegistry.getInstance().getThrottle(positionId);

          // A parsed response clears the throttle so that the next load is not delayed.
          retryThrottle.reset();

          notifyCallback(callback, response.getAdobjsList(), true, request.statusCode);
        }
      }
    }
  }

  private void notifyCallback(
      final LoadCallback callback, final List<DamModels.Adobj> ads,
      final boolean success, final int code)
  {

    if (callback != null) {

      // Null ads become an empty list, so callers never receive null data.
      callback.onAdsLoaded(
          success ? 1 : 2, ads == null ? new ArrayList<>() : ads, code);
    }

    Logger.info("AdLoader got " + (ads == null ? "null" : ads.size()) + " ads, Yeah!");
  }

  private void doLoadAds(final LoadCallback callback)
  {
    RetryThrottle retryThrottle =
        RetryThrottle.ThrottleRegistry.getInstance().getThrottle(positionId);

    Logger.info("Check ad load is wake...");

    // A throttled position fails fast with 250, posted to the main thread.
    if (!retryThrottle.isRetryDue()) {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          notifyCallback(callback, null, false, 250);
        }
      });

      return;
    }

    // do detect is black now
    Logger.info("Check ad load is blocked...");

    // When loading is blocked for today, the callback gets 251 and no request is sent.
    if (LocalStore.getInstance().isTodayBlocked()) {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          //出现屏蔽广告的特殊错误码
          notifyCallback(callback, null, false, 251);
        }
      });

      return;
    }

    Logger.info("Making bid request body...");

    final byte[] bytes = buildBidRequest().toByteArray();

    Logger.info("Sending bid request...");

    HttpClientHolder.getClient().post(
        EndpointUrls.getSupplyRequestUrl(), bytes, new HttpClient.ResponseCallback()
        {
          @Override
          public void onResponse(HttpClient.Request2 request2)
          {
            handleLoadResponse(callback, request2);
          }
        });
  }
}
