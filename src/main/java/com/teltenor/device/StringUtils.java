/*
 * Null-tolerant string checks: two nulls count as equal, a null never matches a regex, and matches
 * needs the whole string to fit the pattern.
 */
package com.teltenor.device;

import java.util.regex.Pattern;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean matches(String s, String regex) {
        return s != null && Pattern.matches(regex, s);
    }
}
