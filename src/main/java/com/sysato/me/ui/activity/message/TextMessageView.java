/*
 * Shows a text message with the text width capped at five ninths of the screen. bindContent takes
 * the text from TextContent, or from the display text of UnknownContent, which depends on whether
 * the chat is a group chat, and then runs TextViewUtils.addAutoLinks on the view.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.chat.message.MessageContent;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.chat.message.UnknownContent;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.util.TextViewUtils;

public class TextMessageView extends BaseMessageView {

    private TextView textView;
    /**
     * Set in inflateLayout, which runs inside the super constructor, before bindViews applies it.
     * Having no initializer keeps that value from being reset.
     */
    private int maxWidth;

    public TextMessageView(Context context, boolean isReceived) {
        super(context, isReceived);
    }

    @Override
    protected void inflateLayout() {
        maxWidth = DisplayUtils.getScreenWidth(this.getContext()) * 5 / 9;
        int layout = received ? R.layout.chat_received_text_message : R.layout.chat_send_text_message;
        LayoutInflater.from(this.getContext()).inflate(layout, this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        textView = (TextView) findViewById(R.id.chat_message_text_content);
        textView.setMaxWidth(maxWidth);
        // Only long presses are forwarded; this view never reports onContentClick.
        textView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentLongClick(TextMessageView.this);
                }
                return true;
            }
        });

    }

    @Override
    protected void bindContent() {
        String content = null;

        if (message != null && message.getContent() != null) {
            MessageContent messageContent = message.getContent();

            if (messageContent instanceof TextContent) {
                content = ((TextContent) messageContent).getText();
            } else if (messageContent instanceof UnknownContent) {
                content = ((UnknownContent) messageContent).getDisplayText(this.getContext(), message.isGroupChat());
            }
        }

        // Any other content leaves content null, which clears the text. Links are added after
        // setText so that they apply to the new text.
        textView.setText(content);
        TextViewUtils.addAutoLinks(textView);
    }

}
