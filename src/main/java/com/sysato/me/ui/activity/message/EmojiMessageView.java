/*
 * Renders a received or sent emoticon message as a bare image. inflateLayout picks the layout by
 * direction, bindViews finds the image and sends its long press to the shared content listener,
 * and bindContent loads the emoticon image from the bound message. bindViews must run after
 * inflation, because it looks up the image inside the inflated layout.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.sysato.me.chat.message.EmojiMessage;
import com.sysato.me.model.vo.WZEmoji;
import com.sysato.me.ui.view.emoticon.EmoticonImageLoader;

/**
 * Shows a large emoticon without a bubble.
 */
public class EmojiMessageView extends BaseMessageView {

    private ImageView emojiView;

    public EmojiMessageView(Context context, boolean isReceived) {
        super(context, isReceived);
    }

    @Override
    protected void inflateLayout() {
        // received comes from the base class. Both layouts must contain
        // chat_message_emoji_content, or bindViews gets null for the image.
        int layout = received ? R.layout.chat_received_emoji_message : R.layout.chat_send_emoji_message;
        LayoutInflater.from(this.getContext()).inflate(layout, this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        emojiView = (ImageView) findViewById(R.id.chat_message_emoji_content);
        emojiView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentLongClick(EmojiMessageView.this);
                }
                // Returning true marks the long press as handled. The image has no plain click
                // handler.
                return true;
            }
        });
    }

    @Override
    protected void bindContent() {
        WZEmoji emoji = null;
        if (message != null && message.getContent() instanceof EmojiMessage) {
            emoji = ((EmojiMessage) message.getContent()).getEmoji();
        }
        // The bundled default icon is shown when there is no message, when the content is another
        // type, or when the emoji is null.
        if (emoji == null) {
            emojiView.setImageResource(R.drawable.emoji_default_icon);
        } else {
            EmoticonImageLoader.getInstance().displayImage(emoji.getUri(), emojiView);
        }
    }
}
