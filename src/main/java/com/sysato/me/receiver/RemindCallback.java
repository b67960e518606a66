/*
 * Delivers a JSON payload and a type code, the same pair that ActivityRemindParser's constructor
 * takes.
 */
package com.sysato.me.receiver;

import com.google.gson.JsonObject;

public interface RemindCallback {
    public void onRemind(JsonObject jsonObject, int type);
}
