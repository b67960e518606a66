/*
 * Builds the full address of each ad-service endpoint by appending a fixed path to one shared base
 * string. Every getter is static and returns a new string, so callers add their own query strings,
 * as the installed-apps upload does with appkey.
 */
package com.teltenor.dam.config;

/**
 * 广告服务接口地址
 */
public class EndpointUrls {
    /**
     * Ends with a slash, so each getter appends a relative path with no leading slash.
     */
    private static final String BASE = "https://ads.example:8443/addam/v1/";

    /** 竞价请求（BidRequest） */
    public static String getSupplyRequestUrl() {
        return BASE + "supply";
    }

    /** 点击上报（UserActionReport） */
    public static String getAdClickUrl() {
        return BASE + "click";
    }

    /** 下载事件上报（UserActionReport） */
    public static String getAdEventUrl() {
        return BASE + "event";
    }

    /** 应用的广告位详情（AppInfoResponse），参数appkey */
    public static String getQuerySlotsUrl() {
        return BASE + "slots";
    }

    /** 第三方广告事件上报（ThirdAdActionReport） */
    public static String getGdtInfoUrl() {
        return BASE + "third";
    }

    /** 广告布局配置（JSON） */
    public static String getLayoutConfigUrl() {
        return BASE + "layout/config";
    }

    /** 令牌（TokenReq/TokenResp） */
    public static String getTokenUrl() {
        return BASE + "token";
    }

    /** SDK开关配置（JSON） */
    public static String getConfigUrl() {
        return BASE + "config";
    }

    /** 已安装应用列表（JSON） */
    public static String getInstalledAppsUrl() {
        return BASE + "apps";
    }

    /** 会话事件（JSON） */
    public static String getSessionUrl() {
        return BASE + "session";
    }
}
