/*
 * Wraps the Umeng social SDK. It returns named login and share service instances with the QQ and
 * WeChat SSO handlers registered once on each, and opens the share panel over an activity's
 * window.
 */
package com.sysato.me.util;

import android.app.Activity;
import android.view.Gravity;

import com.sysato.me.model.vo.ShareObject;
import com.sysato.me.ui.view.SharePopupWindow;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 友盟社会化组件的入口：登录服务、分享服务和分享面板。
 * QQ 和微信的单点登录处理器以请求码 5658 和 10086 注册，onActivityResult 按请求码取回。
 */
public class ShareHelper {

    public static final int QQ_SSO_REQUEST_CODE = 5658;
    public static final int WECHAT_SSO_REQUEST_CODE = 10086;

    public UMSocialService getLoginService(Activity activity) {
        // Login and share use different descriptors, so they get separate service instances, and
        // each one has its own config and handlers.
        return getService("com.umeng.login");
    }

    public UMSocialService getShareService(Activity activity) {
        return getService("com.umeng.share");
    }

    private UMSocialService getService(String descriptor) {
        UMSocialService service = UMServiceFactory.getUMSocialService(descriptor);
        // The QQ handler doubles as a marker: both handlers are added together, so finding it
        // means the service is already set up and nothing is registered twice.
        if (service.getConfig().getSsoHandler(QQ_SSO_REQUEST_CODE) == null) {
            service.getConfig().setSsoHandler(new UMSsoHandler(QQ_SSO_REQUEST_CODE));
            service.getConfig().setSsoHandler(new UMSsoHandler(WECHAT_SSO_REQUEST_CODE));
        }
        return service;
    }

    /**
     * 在界面底部弹出分享平台选择面板。
     */
    public void showShareDialog(ShareObject shareObject, Activity activity, String url) {
        SharePopupWindow popupWindow = new SharePopupWindow(activity, shareObject, url);
        // Anchored to the decor view, so the panel shows at the bottom of the whole window
        // whatever screen layout the activity has.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}
