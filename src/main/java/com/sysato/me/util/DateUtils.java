/*
 * Parses, produces and formats timestamps for server and display use. getCurrentIsoTime writes the
 * fixed Beijing-offset form that the server uses, and parseIsoDate reads any of the server's ISO
 * variants back into a Date. formatDate and formatRelativeTime turn a Date into display text in
 * the device time zone, and formatRelativeTime reads its wording from the application's string
 * resources. The Calendar helpers read fields in the device time zone, so results near midnight or
 * a year boundary depend on the phone's zone setting.
 */
package com.sysato.me.util;

import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.sysato.me.config.WooApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 服务器时间为 ISO 8601 字符串，如 "2016-03-01T08:30:00Z" 或 "2016-03-01T16:30:00.000+08:00"。
 * 本地生成的时间与服务器相同，为北京时间的 "yyyy-MM-dd'T'HH:mm:ss+08:00"，同格式的字符串可直接按文本比较先后。
 */
public class DateUtils {

	/**
	 * The offset is a quoted literal, so it is only correct because getCurrentIsoTime also sets
	 * the formatter's zone to GMT+08:00.
	 */
	private static final String ISO_SERVER_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'+08:00'";

	/**
	 * Returns a value like "2016-03-01T16:30:00+08:00" whatever the device zone is, so it can be
	 * compared as text with server strings of the same form.
	 */
	public static String getCurrentIsoTime() {
		SimpleDateFormat format = new SimpleDateFormat(ISO_SERVER_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return format.format(new Date());
	}

	/**
	 * 空串或格式不对时返回 null；没有时区的时间按本机时区解析。
	 */
	public static Date parseIsoDate(String text) {
		if (TextUtils.isEmpty(text) || text.length() < 19) {
			return null;
		}

		// 日期和时间部分固定 19 个字符，其后是可选的小数秒和时区
		String dateTime = text.substring(0, 10) + "T" + text.substring(11, 19);
		// Worked example: "2016-03-01T16:30:00.000+08:00" gives dateTime "2016-03-01T16:30:00" and
		// rest ".000+08:00"; the digit loop drops ".000", leaving "+08:00", which becomes zone
		// "+0800". Because index 10 is always replaced by 'T', "2016-03-01 16:30:00" is accepted
		// too.
		String rest = text.substring(19);
		if (rest.startsWith(".")) {
			int i = 1;
			while (i < rest.length() && Character.isDigit(rest.charAt(i))) {
				i++;
			}
			rest = rest.substring(i);
		}

		String zone;
		if (rest.length() == 0) {
			zone = null;
		} else if (rest.equals("Z")) {
			// A trailing "Z" means UTC, and the Z pattern letter needs a numeric offset, so it
			// becomes "+0000".
			zone = "+0000";
		} else {
			// The Z pattern letter expects "+0800" rather than "+08:00", so the colon is removed.
			zone = rest.replace(":", "");
		}

		try {
			SimpleDateFormat format;
			if (zone == null) {
				format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
				// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
				// rolling them into the next year, and the caller gets null from the catch below.
				format.setLenient(false);
				return format.parse(dateTime);
			}
			format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			format.setLenient(false);
			return format.parse(dateTime + zone);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 按本机时区格式化；pattern 为 null 时用 "yyyy-MM-dd HH:mm"，date 为 null 时返回空串。
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// A new formatter is built on every call because SimpleDateFormat holds mutable state and
		// cannot be shared safely across threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm" : pattern,
				Locale.getDefault());
		return format.format(date);
	}

	/**
	 * 一分钟内“刚刚”，一小时内“N分钟前”，一天内“N小时前”，同一年内“MM-dd HH:mm”，更早“yyyy-MM-dd”。
	 * 将来的时间按“刚刚”显示，date 为 null 时返回空串。
	 */
	public static String formatRelativeTime(Date date) {
		if (date == null) {
			return "";
		}

		WooApplication context = WooApplication.getInstance();
		Date now = new Date();
		// Integer division truncates, so 59.9 seconds counts as 0 minutes. A future date gives a
		// negative value, which falls into the first branch.
		long minutes = (now.getTime() - date.getTime()) / 60000L;

		if (minutes < 1) {
			return context.getString(R.string.date_just_now);
		} else if (minutes < 60) {
			return String.format(context.getString(R.string.date_minutes_ago), minutes);
		} else if (minutes < 24 * 60) {
			// Hours are truncated as well: 150 minutes becomes 2.
			return String.format(context.getString(R.string.date_hours_ago), minutes / 60);
		} else if (getYear(now) == getYear(date)) {
			return formatDate(date, "MM-dd HH:mm");
		} else {
			return formatDate(date, "yyyy-MM-dd");
		}
	}

	public static int getYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * 月份从 0 开始（一月为 0），与 Calendar.MONTH 相同。
	 */
	public static int getMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.MONTH);
	}

	/**
	 * 本机时区当天零点到 date 的毫秒数，例如 01:30 为 5400000。
	 */
	public static long getMillisSinceMidnight(Date date) {
		// The calendar is moved back to 00:00:00.000 of the same local day, and the difference
		// from the original instant is the result.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return date.getTime() - calendar.getTimeInMillis();
	}
}
