/*
 * Shows short toasts through the application context, so a caller needs no activity. Calls from
 * other threads are posted to the main looper and run again there.
 */
package com.sysato.me.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sysato.me.config.WooApplication;

/**
 * 用应用上下文显示短提示，任何界面、线程外的回调都可调用（不在主线程时交给主线程显示）。
 */
public class ToastUtils {

	public static void showToast(int resId) {
		// The string is resolved on the caller's thread; only the display is moved to the main
		// thread.
		showToast(WooApplication.getInstance().getString(resId));
	}

	public static void showToast(final String text) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Runs again on the main thread, where the looper check passes and the toast
					// is shown.
					showToast(text);
				}
			});
			return;
		}
		Toast.makeText(WooApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
	}
}
