/*
 * Date helpers built on shared formats in Constants. Every use of a shared DateFormat locks on it,
 * because DateFormat is not thread-safe, while formatCompact makes a fresh formatter on each call.
 * Day comparisons go through the yyyyMMdd string, and elapsed and diff return raw millisecond
 * differences divided by a unit.
 */
package com.teltenor.device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static Date now() {
        return new Date();
    }

    public static String format(DateFormat format) {
        return format(now(), format);
    }

    public static String format(Date date, DateFormat format) {
        synchronized (format) {
            return format.format(date);
        }
    }

    /** 日期格式 yyyyMMdd */
    public static String formatDate(Date date) {
        return format(date, Constants.DATE_DAY);
    }

    public static String currentDateString() {
        return formatDate(now());
    }

    public static Date parseDate(String value) {
        try {
            // Unparseable or null input gives null instead of an exception.
            synchronized (Constants.DATE_DAY) {
                return Constants.DATE_DAY.parse(value);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isToday(Date date) {
        // Times on the same calendar day compare equal at any hour, so 00:01 and 23:59 of one day
        // both count as today.
        return date != null && formatDate(date).equals(currentDateString());
    }

    public static String formatCompact(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date);
    }

    /** 下载文件的默认标题 */
    public static String getDefaultTitle() {
        return formatCompact(now());
    }

    /** since到现在经过的毫秒数除以unit */
    public static long elapsed(Date since, int unit) {
        return diff(now(), since, unit);
    }

    public static long diff(Date later, Date earlier, int unit) {
        // Integer division truncates toward zero: 90000 ms with unit 60000 gives 1, and an earlier
        // date that is actually later gives a negative result.
        return (later.getTime() - earlier.getTime()) / unit;
    }

    public static long getTimestamp(Date date) {
        return date.getTime();
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
