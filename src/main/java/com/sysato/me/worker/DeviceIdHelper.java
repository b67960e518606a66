/*
 * Returns a device id string: the same fixed value on every emulator, otherwise the text of the
 * UUID from DeviceUuidProvider, which is also logged.
 */
package com.sysato.me.worker;

import android.content.Context;

import com.sysato.me.util.DeviceUuidProvider;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.log.LogManager;

import java.util.UUID;

public class DeviceIdHelper {

    private static final String TAG = DeviceIdHelper.class.getSimpleName();

    public static String getDeviceId(Context context) {
        String deviceId = "";
        if (NetworkUtils.isEmulator(context)) {
            deviceId = "A17CBCC7-FA5D-35E4-0B47-51557A0D5C63";
        } else {
            DeviceUuidProvider uuidProvider = new DeviceUuidProvider(context);
            UUID uuid = uuidProvider.getUuid();
            LogManager.info(TAG, uuid.toString());
            deviceId = uuid.toString();
        }

        return deviceId;
    }

}
