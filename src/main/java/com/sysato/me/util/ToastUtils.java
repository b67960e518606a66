package com.sysato.me.util;

import android.widget.Toast;

import com.sysato.me.config.WooApplication;

/**
 * 用应用上下文显示短提示，任何界面、线程外的回调都可调用（须在主线程）。
 */
public class ToastUtils {

	public static void showToast(int resId) {
		showToast(WooApplication.getInstance().getString(resId));
	}

	public static void showToast(String text) {
		Toast.makeText(WooApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}
}
