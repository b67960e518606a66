/*
 * Three notification modes for a chat, each with a stored integer (0, 1 or 2) and a localized
 * label.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

public enum NotifySetting {
    RECEIVE_AND_NOTIFY(0),
    RECEIVE_BUT_NOT_NOTIFY(1),
    BLOCK(2);

    private int value;

    NotifySetting(int value) {
        this.value = value;
    }

    /**
     * Unknown values fall back to RECEIVE_AND_NOTIFY, so fromValue(7) and fromValue(-1) both give
     * the default mode; getValue reverses the mapping only for the three known values.
     */
    public static NotifySetting fromValue(int value) {
        NotifySetting result;

        switch (value) {
            case 1:
                result = RECEIVE_BUT_NOT_NOTIFY;
                break;
            case 2:
                result = BLOCK;
                break;
            case 0:
            default:
                result = RECEIVE_AND_NOTIFY;
                break;
        }

        return result;
    }

    /**
     * BLOCK shares the default branch, so every constant maps to a string resource.
     */
    public String getLabel(Context context) {
        int id;

        switch (this) {
            case RECEIVE_AND_NOTIFY:
                id = R.string.msg_receive_and_notify;
                break;
            case RECEIVE_BUT_NOT_NOTIFY:
                id = R.string.msg_receive_but_not_notify;
                break;
            case BLOCK:
            default:
                id = R.string.msg_receive_block;
                break;
        }

        return context.getString(id);
    }

    public int getValue() {
        return value;
    }

}
