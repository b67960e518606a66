/*
 * Chat row that shows a red packet as a card. The base class drives the steps: inflateLayout picks
 * a received or sent layout from the received flag, bindViews looks up the card and wires its
 * taps, and bindContent fills the card text from the bound message. Taps reach the list only
 * through contentClickListener.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

/**
 * Shows a red packet, normal or split, as a card; a tap opens it through the list's listener.
 */
public class BonusMessageView extends BaseMessageView {

    private LinearLayout bonusLayout;
    private TextView bonusText;

    public BonusMessageView(Context context, boolean isReceived) {
        super(context, isReceived);
    }

    @Override
    protected void inflateLayout() {
        int layout = received ? R.layout.chat_received_bonus_message : R.layout.chat_send_bonus_message;
        LayoutInflater.from(this.getContext()).inflate(layout, this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        bonusText = (TextView) findViewById(R.id.chat_message_bonus_text);
        bonusLayout = (LinearLayout) findViewById(R.id.chat_message_bonus_layout);
        // The listener is read when the tap happens, not at bind time, so one set later still
        // receives taps; with none set a tap does nothing.
        bonusLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentClick(BonusMessageView.this);
                }
            }
        });
        bonusLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentLongClick(BonusMessageView.this);
                }
                // Returns true even without a listener, so the long press is always consumed and
                // no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    protected void bindContent() {
        String text = null;
        if (message != null && message.getContent() != null) {
            // The content builds its own text, and the sent flag lets it word the card differently
            // for the sender; with no message or no content the card text is cleared.
            text = message.getContent().getDisplayText(getContext(), message.isSent());
        }
        bonusText.setText(text);
    }
}
