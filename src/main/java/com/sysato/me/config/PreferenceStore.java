/*
 * All access goes through WooApplication.getInstance(), so the application object must exist
 * before any call. Each put opens a fresh editor and uses commit, which writes synchronously and
 * blocks the calling thread until the file is written.
 */
package com.sysato.me.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Static wrappers over the application's private "sysato" SharedPreferences file; every call
 * looks the file up again.
 */
public class PreferenceStore {

	private static SharedPreferences getPreferences() {
		
		WooApplication application = WooApplication.getInstance();
		return application.getSharedPreferences(
				"sysato", Context.MODE_PRIVATE);
	}
	
	public static void putString(String key, String value) {
		SharedPreferences preferences = getPreferences();
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as "". This is how AppSettings.getAuthInfo recognises absent auth data
	 * and token fields.
	 */
	public static String getString2(String key) {
		return getStringWithDefault(key, "");
	}
	
	public static String getStringWithDefault(String key, String defaultValue) {
		SharedPreferences preferences = getPreferences();
		// SharedPreferences throws ClassCastException when a key holds a different type. For
		// example, a key written with putLong must be read with getLong2, not with a string
		// getter.
		return preferences.getString(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		SharedPreferences preferences = getPreferences();
		Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static int getInt2(String key, int defaultValue) {
		SharedPreferences preferences = getPreferences();
		return preferences.getInt(key, defaultValue);
	}
	
	public static void putLong(String key, long value) {
		SharedPreferences preferences = getPreferences();
		Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static long getLong2(String key, long defaultValue) {
		SharedPreferences preferences = getPreferences();
		return preferences.getLong(key, defaultValue);
	}
	
	public static void putBoolean(String key, boolean value) {
		SharedPreferences preferences = getPreferences();
		Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static boolean getBoolean2(String key, boolean defaultValue) {
		SharedPreferences preferences = getPreferences();
		return preferences.getBoolean(key, defaultValue);
	}
}
