/*
 * Shows the recording popup: an animated record icon, an attention message that is hidden at
 * first, and a cancel hint that switches between slide-up and release wording. The caller controls
 * all of it, starting and stopping the animation, showing or hiding messages, and updating the
 * cancel hint.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

public class VoiceRecordPopView extends LinearLayout {

    private Context context;

    private AnimationDrawable recordAnimation;
    private ImageView recordIcon;
    private TextView attentionText;
    private TextView cancelText;

    public VoiceRecordPopView(Context context) {
        this(context, null, 0);
    }

    public VoiceRecordPopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceRecordPopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initViews();
    }

    private void initViews() {

        LayoutInflater.from(context).inflate(R.layout.voice_record_pop_view, this);

        attentionText = (TextView) findViewById(R.id.voice_record_duration_attention_tv);
        // INVISIBLE keeps the message's space reserved, so showing it later does not move the
        // other views.
        attentionText.setVisibility(View.INVISIBLE);
        recordIcon = (ImageView) findViewById(R.id.voice_record_icon);
        cancelText = (TextView) findViewById(R.id.voice_record_cancel_tv);

        // The icon's drawable is cast once here, so the layout must give the icon an
        // AnimationDrawable. Start and stop then reuse this instance.
        recordAnimation = (AnimationDrawable) recordIcon.getDrawable();
    }

    public void startAnimation() {
        // The isRunning checks make repeated start or stop calls harmless.
        if (!recordAnimation.isRunning()) {
            recordAnimation.start();
        }
    }

    public void stopAnimation() {
        if (recordAnimation.isRunning()) {
            recordAnimation.stop();
        }
    }

    public void showAttention(String msg) {
        attentionText.setVisibility(View.VISIBLE);
        attentionText.setText(msg);
    }

    public void hideAttention() {
        attentionText.setVisibility(View.INVISIBLE);
    }

    public void updateCancelHint(boolean isReleaseToCancel) {
        // True switches to the release wording with a highlighted background. False restores the
        // slide-up wording on a transparent background.
        if (isReleaseToCancel) {
            cancelText.setText(R.string.attention_release_to_cancel);
            cancelText.setBackgroundResource(R.drawable.voice_pop_view_text_hint_bg);
        } else {
            cancelText.setText(R.string.attention_slide_up_to_cancel);
            cancelText.setBackgroundResource(R.color.transparent);
        }
    }
}
