/*
 * Shows a voice message bubble with its rounded length and a play or playing label, and forwards
 * taps and long presses to the shared content listener. The label is kept in step with a
 * PlaybackTracker: the view registers itself as that tracker's listener, and on each start event
 * it checks whether the tracker's current path equals this message's local file. Call
 * setAudioPlayerListener after construction to get these updates. Without a tracker the label
 * always reads play.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.PlaybackListener;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.chat.message.MediaMessage;
import com.sysato.me.model.vo.WZMediaFile;

/**
 * Shows a voice message as a bubble with its length in seconds; a tap plays it through the chat
 * screen, and the bubble reads "播放中" while the tracker plays this message's file.
 */
public class VoiceMessageView extends BaseMessageView implements PlaybackListener {

    private LinearLayout voiceLayout;
    private TextView durationText;
    private TextView stateText;
    private PlaybackTracker tracker;

    public VoiceMessageView(Context context, boolean isReceived) {
        super(context, isReceived);
    }

    /**
     * Moves the registration from any previous tracker to the new one, so the view never listens
     * twice. Passing null only unregisters.
     */
    public void setAudioPlayerListener(PlaybackTracker tracker) {
        if (this.tracker != null) {
            this.tracker.removeListener(this);
        }
        this.tracker = tracker;
        if (tracker != null) {
            tracker.addListener(this);
        }
    }

    @Override
    protected void inflateLayout() {
        int layout = received ? R.layout.chat_received_voice_message : R.layout.chat_send_voice_message;
        LayoutInflater.from(this.getContext()).inflate(layout, this);
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        durationText = (TextView) findViewById(R.id.chat_message_voice_duration);
        stateText = (TextView) findViewById(R.id.chat_message_voice_state);
        voiceLayout = (LinearLayout) findViewById(R.id.chat_message_voice_layout);
        voiceLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentClick(VoiceMessageView.this);
                }
            }
        });
        voiceLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (contentClickListener != null) {
                    contentClickListener.onContentLongClick(VoiceMessageView.this);
                }
                // Returning true consumes the long press, so the click listener on the same layout
                // does not also fire.
                return true;
            }
        });
    }

    /**
     * Returns null when there is no message or when its content is not a MediaMessage. Both the
     * duration and the play state read the media through this method.
     */
    private WZMediaFile getMedia() {
        if (message != null && message.getContent() instanceof MediaMessage) {
            return ((MediaMessage) message.getContent()).getMedia();
        }
        return null;
    }

    @Override
    protected void bindContent() {
        WZMediaFile media = getMedia();
        // The duration is in milliseconds, as MediaPlayer gives it; at least 1" is shown.
        long seconds = media == null ? 0 : Math.max(1, (media.getDuration() + 500) / 1000);
        // The length is rounded to the nearest second. 2500 ms gives 3000/1000 = 3, 1499 ms gives
        // 1, and 200 ms gives 0, which is raised to 1. With no media the bubble shows 0".
        durationText.setText(seconds + "\"");
        // Rebinding re-checks the tracker, so the label matches the message that is bound now.
        updatePlayState();
    }

    private void updatePlayState() {
        WZMediaFile media = getMedia();
        // Playing is true only when the tracker is active and its path equals this message's local
        // file. A message with no local file never shows as playing.
        boolean playing = tracker != null && tracker.isPlaying() && media != null
                && media.getLocalUrl() != null && media.getLocalUrl().equals(tracker.getAudioPath());
        stateText.setText(playing ? R.string.chat_voice_playing : R.string.chat_voice_play);
    }

    @Override
    public void onStart(int currentPosition, int totalDuration) {
        // Every registered bubble receives every start event. Each one recomputes its state, so
        // only the bubble whose file matches shows the playing label.
        updatePlayState();
    }

    @Override
    public void onProgress(int currentPosition) {
    }

    @Override
    public void onStop() {
        // Any stop resets this bubble to the play label, without checking which file stopped.
        stateText.setText(R.string.chat_voice_play);
    }
}
