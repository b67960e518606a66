/*
 * Interface every message body implements to produce its display text.
 */
package com.sysato.me.chat.message;

import android.content.Context;

/**
 * 消息体
 *
 */
public interface MessageContent {

    String getDisplayText(Context context, boolean me);
}
