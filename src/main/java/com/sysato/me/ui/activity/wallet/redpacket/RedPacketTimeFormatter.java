/*
 * Formats red packet times for display, leaving out the year for dates in the current year.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.text.TextUtils;

import com.sysato.me.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 红包时间格式转换
 *
 */
public class RedPacketTimeFormatter implements Serializable {
    private static final long serialVersionUID = -3004761580083449524L;

    /**
     * Null or empty text gives null; other text is parsed as an ISO date and passed to the Date
     * overload, which also returns null if parsing yields null.
     */
    public String formatTime(String s) {
        String time = null;

        if (!TextUtils.isEmpty(s)) {
            time = formatTime(DateUtils.parseIsoDate(s));
        }

        return time;
    }

    public String formatTime(Date date) {
        String time = null;

        if (date == null) {
            time = null;
        } else if (date.getYear() != new Date().getYear()) {
            time = DateUtils.formatDate(date, "yyyy-MM-dd  HH:mm");
        } else {
            time = DateUtils.formatDate(date, "MM-dd  HH:mm");
        }

        return time;
    }
}
