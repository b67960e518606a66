/*
 * Gson-mapped server push; its type field is classified by comparing it with PushType ordinals, so
 * constant order fixes the values 0 and 1.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

public class ServerPush {

    public Integer type;
    public Integer action;

    @SerializedName("push_time")
    public String pushTime;

    public boolean isUserPush() {
        // True unless type is 1 and action is 601; either field being null also counts as a user
        // push.
        return type == null || type != PushType.NOTIFICATION.ordinal()
                || action == null || action != 601;
    }

    public boolean isNotification() {
        return type != null && type == PushType.NOTIFICATION.ordinal();
    }

    public boolean isMessagePush() {
        return type != null && type == PushType.INTENT_MESSAGE.ordinal();
    }

    private enum PushType {
        INTENT_MESSAGE,
        NOTIFICATION,
    }
}
