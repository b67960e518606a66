/*
 * Shows a group event message as one line of plain text, using a single layout whatever the
 * direction, and bindContent asks the message content for its display text.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import cn.intracircle.cnt.R;

/**
 * A group system event (joined, left, renamed...) shown as a centred line of text.
 */
public class GroupEventMessageView extends BaseMessageView {

    protected TextView eventText;

    public GroupEventMessageView(Context context) {
        // Passes true as received, but inflateLayout ignores the flag and always uses the one
        // event layout.
        super(context, true);
    }

    @Override
    protected void inflateLayout() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.chat_event_message, this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        eventText = (TextView) findViewById(R.id.chat_message_event_text);
    }

    @Override
    protected void bindContent() {
        String text = null;
        if (message != null && message.getContent() != null) {
            // The text depends on whether the current user sent the message. With no message or no
            // content it stays null, and the TextView shows nothing.
            text = message.getContent().getDisplayText(getContext(), message.isSent());
        }
        eventText.setText(text);
    }
}
