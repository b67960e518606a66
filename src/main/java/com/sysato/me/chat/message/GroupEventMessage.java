/*
 * Group event content built from a JSON string. The constructor parses it into a WZGroupEvent,
 * which then supplies both the display text and the JSON again.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import com.sysato.me.model.vo.WZGroupEvent;

import java.io.Serializable;

public class GroupEventMessage implements MessageContent, Serializable {

    private static final long serialVersionUID = 4563810461507772960L;
    private WZGroupEvent event;

    public GroupEventMessage(String eventJson) {
        event = new WZGroupEvent(eventJson);
    }

    @Override
    public String getDisplayText(Context context, boolean isSent) {
        return event.getInforamtion(context);
    }

    public String getEventJson() {
        return event.getEventJsonStr();
    }
}
