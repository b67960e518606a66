/*
 * Reads screen size and density from the context's current display metrics, so the values follow
 * the configuration at the time of the call; for example, width and height swap after rotation.
 */
package com.sysato.me.ui.base;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与 dp 换算。
 */
public class DisplayUtils {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * 四舍五入到整像素，例如 xhdpi 上 7dp 为 14px。
	 */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds a positive result to the nearest pixel.
		return (int) (dp * metrics.density + 0.5f);
	}
}
