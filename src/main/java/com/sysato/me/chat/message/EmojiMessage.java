/*
 * Chat content that carries a WZEmoji. It renders as bracketed text, which MessageNotifier also
 * uses, and can serialize the emoji to JSON with Gson.
 */
package com.sysato.me.chat.message;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.sysato.me.model.vo.WZEmoji;

import java.io.Serializable;

public class EmojiMessage implements MessageContent, Serializable {
    private static final long serialVersionUID = -3418538970130820211L;

    private WZEmoji emoji;

    public EmojiMessage(WZEmoji emoji) {
        this.emoji = emoji;
    }

    public WZEmoji getEmoji() {
        return emoji;
    }

    @Override
    public String getDisplayText(Context context, boolean isSent) {
        String displayText;

        // A missing emoji or an empty name falls back to a localized generic label, so the
        // brackets are never empty; a name such as smile gives [smile].
        if (this.emoji == null || TextUtils.isEmpty(this.emoji.getName())) {
            displayText = "[" + context.getString(R.string.emoji_msg_content_info) + "]";
        } else {
            displayText = "[" + this.emoji.getName() + "]";
        }

        return displayText;
    }

    public String toJson2() {
        // Returns null itself rather than the JSON text null that Gson would produce for a null
        // object.
        if (this.emoji == null) {
            return null;
        }
        return new Gson().toJson(this.emoji);
    }
}
