/*
 * Scores emulator traits from build properties and emulator device files, one bit per trait;
 * detect collapses any nonzero score into 1.
 */
package com.teltenor.device;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * 模拟器检测：每一项特征占一个标志位
 */
public class VmDetector {
    public static int getFlags(Context context) {
        int flags = 0;
        if (Build.FINGERPRINT != null && (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown"))) {
            flags |= 0x1;
        }
        if (Build.MODEL != null && (Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for"))) {
            flags |= 0x2;
        }
        if ("goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)) {
            flags |= 0x4;
        }
        if (new File("/dev/qemu_pipe").exists() || new File("/dev/socket/qemud").exists()) {
            flags |= 0x8;
        }
        // Bits combine, so a fingerprint match plus a hardware match gives 0x1|0x4 = 5.
        return flags;
    }

    /** 1：判定为模拟器，0：真机 */
    public static int detect(Context context) {
        return getFlags(context) != 0 ? 1 : 0;
    }
}
