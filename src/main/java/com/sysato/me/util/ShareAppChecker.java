/*
 * Reports whether the WeChat package is installed by asking the package manager for its info,
 * using either a passed context or a previously attached activity.
 */
package com.sysato.me.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 检查第三方授权要用的微信是否已安装。
 */
public class ShareAppChecker {

	private static final String WECHAT_PACKAGE = "com.tencent.mm";

	private Activity activity;

	public void attach(Activity activity) {
		this.activity = activity;
	}

	public boolean isAppInstalled(Context context) {
		// A null context falls back to the attached activity, so attach must have been called
		// first or the lookup fails on a null reference.
		Context target = context != null ? context : activity;
		try {
			target.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
