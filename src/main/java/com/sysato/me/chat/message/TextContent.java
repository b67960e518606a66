/*
 * Plain-text chat message content whose display text is the stored text, or "" when that text is
 * null, whatever forSummary is.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import java.io.Serializable;

public class TextContent implements MessageContent, Serializable {

    private static final long serialVersionUID = -59042823098902596L;

    private String text;

    public TextContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String getDisplayText(Context context, boolean forSummary) {
        return text != null ? text : "";
    }

}
