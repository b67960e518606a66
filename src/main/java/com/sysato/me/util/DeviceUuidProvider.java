/*
 * Gives the device one stable UUID that is shared by every instance through a static field. The
 * first constructor call loads the value saved in private SharedPreferences. If none is saved, it
 * derives a name-based UUID from ANDROID_ID, or makes a random one when that id is empty or the
 * known shared value, and saves it. Later constructor calls reuse the cached static, so getUuid
 * returns the same value for the life of the process and, through the preference, across launches.
 */
package com.sysato.me.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * 设备标识：第一次由 ANDROID_ID 生成（取不到或为已知的重复值时随机生成），之后保存在本地一直不变。
 */
public class DeviceUuidProvider {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_uuid";
	/** 部分 2.2 设备共用的 ANDROID_ID */
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	/**
	 * This is static and filled once under the class lock. Every instance reads the same value,
	 * and it is set before any constructor returns.
	 */
	private static UUID uuid;

	public DeviceUuidProvider(Context context) {
		// The class-level lock keeps two threads that construct at the same time from each
		// generating and saving a different UUID.
		synchronized (DeviceUuidProvider.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				String saved = prefs.getString(PREFS_DEVICE_ID, null);

				if (saved != null) {
					// A stored value that is not in UUID text form makes UUID.fromString throw
					// IllegalArgumentException out of the constructor.
					uuid = UUID.fromString(saved);
				} else {
					String androidId = Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
					try {
						if (!TextUtils.isEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
							// nameUUIDFromBytes is deterministic, so the same ANDROID_ID always
							// maps to the same UUID, even if the preference file is cleared.
							uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
						} else {
							uuid = UUID.randomUUID();
						}
					} catch (UnsupportedEncodingException e) {
						uuid = UUID.randomUUID();
					}
					// commit writes synchronously, so the id is on disk before the constructor
					// returns.
					prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
				}
			}
		}
	}

	public UUID getUuid() {
		return uuid;
	}
}
