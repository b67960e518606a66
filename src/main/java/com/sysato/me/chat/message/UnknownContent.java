/*
 * Placeholder content for messages of an unrecognised kind; it always displays one fixed localized
 * string and holds no state.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import java.io.Serializable;

public class UnknownContent implements MessageContent, Serializable {

    private static final long serialVersionUID = 3009064873777044081L;

    @Override
    public String getDisplayText(Context context, boolean forSummary) {
        return context.getString(R.string.msg_unknown_message_content);
    }

}
