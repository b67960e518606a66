/*
 * Parses a URL's query into a key/value map and measures strings by their UTF-8 byte count for
 * length limits.
 */
package com.sysato.me.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils {

    public static Map<String, String> parseQuery(String url) throws UnsupportedEncodingException {
        return parseQueryWithEncoding(url, "utf-8");
    }

    public static Map<String, String> parseQueryWithEncoding(String url, String enc) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<String, String>();
        // With no '?' in the URL the map stays empty. Otherwise only the text between the first
        // '?' and the next '?' (if any) is parsed.
        String[] parms = url.split("\\?");

        if (parms.length > 1) {
            parms = parms[1].split("&");

            for(String parm: parms){
                // Example: a=1&b&c=x%20y gives a→1, b→"" and c→"x y". A repeated key keeps its
                // last value.
                String[] keyValue = parm.split("=");

                // An empty enc skips decoding. Otherwise '+' and %XX sequences are decoded with
                // that charset, and an unknown charset throws UnsupportedEncodingException.
                String key = TextUtils.isEmpty(enc) ? keyValue[0] : URLDecoder.decode(keyValue[0], enc);
                String value = "";

                if (keyValue.length > 1) {
                    value = TextUtils.isEmpty(enc) ? keyValue[1] : URLDecoder.decode(keyValue[1], enc);
                }

                map.put(key, value);
            }
        }

        return map;
    }

    public static int getUtf8Length(String text) {
        if (text == null) {
            return 0;
        }

        // The default-charset byte count is kept only if utf-8 is reported as unsupported. For
        // example, 中a counts as 4 bytes in UTF-8.
        int len = text.getBytes().length;
        try {
            len = text.getBytes("utf-8").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return len;
    }

    public static boolean isLengthAtLeast(String text, int atLeast) {
        // A null string fails the at-least check but passes the at-most check below.
        return text != null && UrlUtils.getUtf8Length(text) >= atLeast;
    }

    public static boolean isLengthAtMost(String text, int atMost) {
        return text == null || UrlUtils.getUtf8Length(text) <= atMost;
    }

}
