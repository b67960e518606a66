/*
 * Mutable holder for the host app's id, publisher id and name, plus the Context it was created
 * with. The Context is fixed at construction; the three strings stay null until their setters run,
 * and AppInfoHolder turns those nulls into empty strings.
 */
package com.teltenor.dam.device;

import android.content.Context;

/**
 * 接入应用的信息：应用标识、广告联盟帐号、渠道名
 */
public class DeviceAppInfo {
    private final Context context;
    private String appId;
    private String publisherId;
    private String appName;

    public DeviceAppInfo(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
