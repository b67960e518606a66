/*
 * Wraps Android Base64: encoding emits a single line with no line breaks, and decoding uses the
 * default alphabet and turns malformed input into null. decodeBase64Text builds its result on
 * decodeBase64.
 */
package com.teltenor.device;

import android.util.Base64;

public class EncodingUtils {
    public static String encodeBase64(byte[] bytes) {
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** 空串或无法解码时返回null */
    public static byte[] decodeBase64(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String decodeBase64Text(String text) {
        byte[] bytes = decodeBase64(text);
        // The decoded bytes become text in the platform default charset.
        return bytes == null ? null : new String(bytes);
    }
}
