/*
 * Keeps one process-wide DeviceAppInfo in a static field and combines it with package-manager data
 * to build the DamApp message that token requests carry. init or setAppInfo must run before
 * buildDamApp, because buildDamApp dereferences the stored info without a null check.
 */
package com.teltenor.dam.device;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.teltenor.dam.models.rest.DamModels;

/**
 * 保存接入应用的信息，并据此生成请求中的DamApp
 */
public class AppInfoHolder {
    private static DeviceAppInfo appInfo;

    public static void init(Context context) {
        appInfo = new DeviceAppInfo(context);
    }

    public static DeviceAppInfo getAppInfo() {
        return appInfo;
    }

    public static void setAppInfo(DeviceAppInfo info) {
        appInfo = info;
    }

    /**
     * Null ids and names become empty strings. If the package lookup fails, the version stays
     * empty and the message is still built.
     */
    public static DamModels.DamApp buildDamApp(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DamModels.DamApp.newBuilder()
                .setAppid(nonNull(appInfo.getAppId()))
                .setPublisherid(nonNull(appInfo.getPublisherId()))
                .setAppname(nonNull(appInfo.getAppName()))
                .setBundleid(context.getPackageName())
                .setAppversion(version)
                .build();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
