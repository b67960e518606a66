package com.sysato.me.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号码相关工具方法
 */
public class PhoneUtils {

    /**
     * 手机号码屏蔽到的中间的数字
     */
    private static final String MASK = "****";

    /**
     * 判断是否为有效手机号
     * @param phone 手机号码
     * @return 如果是有效手机号返回true，如果不是返回false
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        // Build regex: "1" followed by ten digits
        String prefix = "1";
        String subsequentDigits = "\\d{10}";

        // Exactly 11 digits starting with 1, e.g. 13812345678. Spaces, a leading + or a country
        // code fail.
        String regex = "^(" + prefix + ")" + subsequentDigits + "$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(phone);

        return matcher.matches();
    }

    /**
     * 屏蔽手机号码中间部分
     * @param phone 手机号码
     * @return String 屏蔽后的手机号码
     */
    public static String maskPhone(String phone) {

        // Check valid phone number
        if (!isValidPhone(phone)) {
            return null;
        }

        // Keeps the first three and last four digits of the 11: 13812345678 becomes 138****5678.
        // Invalid input returns null instead.
        StringBuffer buffer = new StringBuffer();

        // Replace original phone number with mask
        String pre = phone.substring(0, phone.length() - MASK.length() - 4);
        String last = phone.substring(phone.length() - 4, phone.length());

        buffer.append(pre).append(MASK).append(last);

        return buffer.toString();
    }

}
