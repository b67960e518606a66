/*
 * Starts the TalkingDataAppCpa SDK with an app id and channel string, then reports registrations
 * to it. trackRegister does not check sInited, so callers run init first.
 */
package com.sysato.me.analytics;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.tendcloud.appcpa.TalkingDataAppCpa;
import com.sysato.me.config.WooApplication;
import com.sysato.me.util.log.LogManager;

public class AdTrackingUtil {

	private static boolean	sInited = false;

	/**
	 * Being synchronized and checking sInited means repeat or concurrent calls set up the SDK only
	 * once.
	 */
	public static synchronized void init(Context context) {

		if (!sInited) {
			String appid = WooApplication.getInstance().getServerUrl();
			String channel = context.getString(R.string.label_umeng_channel);

			LogManager.info("ADTrackingUtil", appid + ":" + channel);
			TalkingDataAppCpa.init(context.getApplicationContext(), appid, channel);
			TalkingDataAppCpa.setVerboseLogDisable();

			sInited = true;
		}
	}

	public static void trackRegister(long userId) {
		TalkingDataAppCpa.onRegister(String.valueOf(userId));
	}
}
