/*
 * Reports a single download or install action for an ad to the ad event endpoint. It builds a
 * UserActionReport with the protocol version, the app id, and the damid and token from
 * TokenManager. It adds one DownloadAction carrying the caller's progress, byte count, session and
 * slot id. The serialized message is posted from an HttpQueue task, and the outcome is only
 * logged, so a failed report is not retried.
 */
package com.teltenor.dam.ad.core;

import com.teltenor.dam.device.AppInfoHolder;
import com.teltenor.dam.device.TokenManager;
import com.teltenor.dam.config.EndpointUrls;
import com.teltenor.dam.download.HttpClientHolder;
import com.teltenor.dam.models.rest.DamModels;
import com.teltenor.device.Constants;
import com.teltenor.device.Logger;
import com.teltenor.device.TimeUtils;
import com.teltenor.http.HttpClient;
import com.teltenor.http.HttpQueue;

public class DownloadReporter
{
  /**
   * annId is sent as the adid and ssp_did as the slot id. The token is read without a null check,
   * so one must already be stored before this is called.
   */
  public static void reportDownloadAction(
      String annId, DamModels.DownloadActionType type, float progress,
      int totalByte, String adsession, String ssp_did)
  {
    String version = "1.8";

    final DamModels.UserActionReport.Builder actionReportBuilder
        = DamModels.UserActionReport.newBuilder();

    actionReportBuilder.setPversion(version);
    actionReportBuilder.setAppid(AppInfoHolder.getAppInfo().getAppId());
    actionReportBuilder.setDamid(TokenManager.getToken().getDamidFromAddamToken());
    actionReportBuilder.setToken(TokenManager.getToken().getTokenidFromAddamToken());


    final DamModels.DownloadAction.Builder downloadActionBuilder
        = DamModels.DownloadAction.newBuilder();

    // The event time is taken when the report is built, not when it is sent.
    downloadActionBuilder.setTime(TimeUtils.format(Constants.DATE_TIME_MILLIS));
    downloadActionBuilder.setAdid(annId);
    downloadActionBuilder.setType(type);
    downloadActionBuilder.setProgress(progress);
    downloadActionBuilder.setTotalbytes(totalByte);
    downloadActionBuilder.setSession(adsession);
    downloadActionBuilder.setSlotid(ssp_did);

    actionReportBuilder.addDnActions(downloadActionBuilder.build());

    final DamModels.UserActionReport report = actionReportBuilder.build();

    if (report != null && report.toByteArray() != null) {
      HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
        @Override
        public void run() {
          HttpClientHolder.getClient().post(
              EndpointUrls.getAdEventUrl(), report.toByteArray(),
              new HttpClient.ResponseCallback() {
                @Override
                public void onResponse(HttpClient.Request2 request) {
                  if (!request.success || request.error != null) {
                    Logger.warn("Make dn report FAILED!");
                    return;
                  }

                  Logger.info("Make dn report SUCCESS!");
                }
              }
          );
        }
      });
    } else {
      Logger.warn("Cannot make dn report with an EMPTY report message!");
    }
  }
}
