/*
 * Appends URL-encoded query parameters, starting with '?' or '&' depending on whether the url
 * already has a query.
 */
package com.teltenor.device;

import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {
    public static String appendParams(String url, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(url);
        char sep = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : params.entrySet()) {
            try {
                // Null values become an empty value, so {a: null} adds "a=".
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // After the first pair, every separator is '&'.
            sep = '&';
        }
        return sb.toString();
    }
}
