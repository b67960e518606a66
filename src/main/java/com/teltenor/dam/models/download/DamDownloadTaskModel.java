/*
 * JSON model of a download task: the target url with its expected MD5, the slot and ad ids, an
 * origin URL, and tracking URLs for when a download and an install begin and complete. The Builder
 * fills one instance through chained setters, and build returns that same instance.
 */
package com.teltenor.dam.models.download;

import com.teltenor.device.StringUtils;
import com.teltenor.dam.models.BaseJsonModel;

import java.util.UUID;

public class DamDownloadTaskModel extends BaseJsonModel {
  public static class Builder {
    private DamDownloadTaskModel mModel;

    public Builder() {
      this.mModel = new DamDownloadTaskModel();
    }

    /**
     * Returns the builder's own instance, not a copy, so setters called after build still change
     * the returned model, and reusing one Builder gives the same object each time.
     */
    public DamDownloadTaskModel build() {
      return mModel;
    }

    public Builder setAdid(String adid) {
      mModel.adid = adid;
      return this;
    }

    public Builder setDownloadBeginTrackingUrls(String[] trackingUrls) {
      mModel.downloadBeginTrackingUrls = trackingUrls;
      return this;
    }

    public Builder setDownloadCompleteTrackingUrls(String[] trackingUrls) {
      mModel.downloadCompleteTrackingUrls = trackingUrls;
      return this;
    }

    public Builder setFileMD5(String md5) {
      mModel.fileMD5 = md5;
      return this;
    }

    public Builder setInstallBeginTrackingUrls(String[] trackingUrls) {
      mModel.installBeginTrackingUrls = trackingUrls;
      return this;
    }

    public Builder setInstallCompleteTrackingUrls(String[] trackingUrls) {
      mModel.installCompleteTrackingUrls = trackingUrls;
      return this;
    }

    public Builder setOriginUrl(String url) {
      mModel.originUrl = url;
      return this;
    }

    public Builder setSession(String session) {
      // A null or empty session is ignored, so the model keeps the random UUID it was created
      // with.
      if (!StringUtils.isEmpty(session)) {
        mModel.session = session;
      }

      return this;
    }

    public Builder setSlotid(String slotid) {
      mModel.slotid = slotid;
      return this;
    }

    public Builder setUrl(String url) {
      mModel.url = url;
      return this;
    }
  }

  public String url;
  public String fileMD5;
  public String slotid;
  public String adid;
  public String[] downloadBeginTrackingUrls;
  public String[] downloadCompleteTrackingUrls;
  public String[] installBeginTrackingUrls;
  public String[] installCompleteTrackingUrls;
  public String originUrl;
  /**
   * Each new instance gets its own random UUID string, which stays unless setSession receives a
   * non-empty value or the field is assigned directly.
   */
  public String session = UUID.randomUUID().toString();
}
