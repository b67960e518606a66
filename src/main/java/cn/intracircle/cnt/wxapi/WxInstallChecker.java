/*
 * Asks the WeChat SDK, through an API object created without an app id, whether the client is
 * installed.
 */
package cn.intracircle.cnt.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 检查微信客户端是否安装.
 */
public class WxInstallChecker {

    public static boolean isInstalled(Context context) {
        return WXAPIFactory.createWXAPI(context, null).isWXAppInstalled();
    }
}
