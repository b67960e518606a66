/*
 * Compact voice-clip view showing a play icon or a running playing animation plus a duration text,
 * kept in step with the PlaybackTracker it registers on through setAudioPlayerListener. Each
 * tracker callback is ignored unless the tracker's path matches this clip's local URL, ignoring
 * case. setAudio binds a clip and picks the initial state from whether the tracker is already
 * playing it; taps on the content area go to the VoiceActionListener.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.PlaybackListener;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.model.vo.WZMediaFile;

public class PublishVoiceContentView extends RelativeLayout implements PlaybackListener {

    private static final String TAG = PublishVoiceContentView.class.getSimpleName();

    private RelativeLayout contentLayout;

    private ImageView playButton;
    private ImageView playAnimView;
    private ImageView downloadIcon;
    private TextView durationView;

    private PlaybackTracker audioPlayer;
    private WZMediaFile audio;

    private VoiceActionListener voiceActionListener;

    /**
     * Clip length in milliseconds, taken from the media on bind and replaced by the player's value
     * in onStart; the text shows what remains of it.
     */
    private long duration;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.publish_voice_content_layout:
                    if (null != voiceActionListener) {
                        voiceActionListener.onContentClick();
                    }
            }
        }
    };

    private Context context;

    public PublishVoiceContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        initViews();
    }

    public PublishVoiceContentView(Context context) {
        this(context, null, 0);
    }

    public PublishVoiceContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setVoiceActionListener(VoiceActionListener l) {
        voiceActionListener = l;
    }

    /**
     * 语音回调
     *
     * @param p
     */
    public void setAudioPlayerListener(PlaybackTracker p) {
        // Assigned before registering, so the callbacks, which read the path from this field, find
        // it set.
        audioPlayer = p;
        if (null != audioPlayer) {
            audioPlayer.addListener(this);
        }
    }

    /**
     * 设置音频
     *
     * @param media
     */
    public void setAudio(WZMediaFile media) {
        this.audio = media;
        // A null clip resets to the idle look and returns early, leaving the duration text as it
        // was.
        if (null == this.audio) {
            setStatus(0);
            return;
        }

        if (null != audioPlayer && audioPlayer.isPlaying()) {
            final String path = audioPlayer.getAudioPath();
            // Shows the playing state only when the tracker is playing this very clip.
            if (null == path || null == audio || !path.equalsIgnoreCase(audio.getLocalUrl())) {
                setStatus(0);
            } else {
                setStatus(1);
            }
        } else {
            setStatus(0);
        }

        this.duration = audio.getDuration();
        updateDurationText(0, this.duration);
    }

    /**
     * Status 1 shows the playing animation, 2 the animated download icon, and 0 or any other value
     * the play button with both animations stopped and hidden.
     */
    private void setStatus(int status) {
        switch (status) {
            default:
                playButton.setVisibility(VISIBLE);
                stopAnimation(playAnimView);
                playAnimView.setVisibility(GONE);
                stopAnimation(downloadIcon);
                downloadIcon.setVisibility(GONE);
                break;
            case 1:
                playButton.setVisibility(GONE);
                startAnimation(playAnimView);
                playAnimView.setVisibility(VISIBLE);
                stopAnimation(downloadIcon);
                downloadIcon.setVisibility(GONE);
                break;
            case 2:
                playButton.setVisibility(GONE);
                stopAnimation(playAnimView);
                playAnimView.setVisibility(GONE);
                startAnimation(downloadIcon);
                downloadIcon.setVisibility(VISIBLE);
                break;
        }
    }

    private void startAnimation(ImageView icon) {
        // Both animated icons must hold an AnimationDrawable or this cast fails; the isRunning
        // check keeps repeated calls from restarting it.
        AnimationDrawable drawable = (AnimationDrawable) icon.getDrawable();
        if (!drawable.isRunning()) {
            drawable.start();
        }
    }

    private void stopAnimation(ImageView icon) {
        AnimationDrawable drawable = (AnimationDrawable) icon.getDrawable();
        if (drawable.isRunning()) {
            drawable.stop();
        }
        // After stopping, the drawable is set to frame index 2 rather than left on whatever frame
        // it stopped at.
        drawable.selectDrawable(2);
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_publish_voice_content, this);

        contentLayout = (RelativeLayout) findViewById(R.id.publish_voice_content_layout);
        contentLayout.setOnClickListener(clickListener);

        playButton = (ImageView) findViewById(R.id.publish_voice_content_play_btn);
        playAnimView = (ImageView) findViewById(R.id.publish_voice_content_play_anim);
        downloadIcon = (ImageView) findViewById(R.id.publish_voice_content_download_icon);
        durationView = (TextView) findViewById(R.id.publish_voice_content_duration);
    }

    /**
     * Shows the time left, rounded up to whole seconds, as minutes with one tick and seconds with
     * two. E.g. duration 65300 and position 0 give 66 s, shown as 1'6''; 60000 gives 1' and 500
     * gives 1''.
     */
    private void updateDurationText(int position, long duration) {
        if (duration <= 0) {
            durationView.setText("0'");
            return;
        }

        if (position > 0) {
            duration -= position;
        }

        // Playback that reaches exactly the end shows 0' instead of the 0'' the general path would
        // give.
        if (duration == 0) {
            durationView.setText("0'");
            return;
        }

        long dur = (duration / 1000) + (duration % 1000 > 0 ? 1 : 0);
        long min = dur / 60;
        long sec = dur % 60;
        String durText = "";

        if (min > 0 && sec > 0) {
            durText = min + "'" + sec + "''";
        } else if (min > 0) {
            durText = min + "'";
        } else {
            durText = sec + "''";
        }

        durationView.setText(durText);
    }

    @Override
    public void onStart(int position, int duration) {
        // Each callback first checks that the tracker's path is this clip's, so views bound to
        // other clips stay unchanged.
        if (null == audio || !audioPlayer.getAudioPath().equalsIgnoreCase(audio.getLocalUrl())) {
            return;
        }

        setStatus(1);
        // The player's duration replaces the stored one, so later progress and stop updates count
        // down from it.
        this.duration = duration;
        updateDurationText(position, this.duration);
    }

    @Override
    public void onStop() {
        if (null == audio || !audioPlayer.getAudioPath().equalsIgnoreCase(audio.getLocalUrl())) {
            return;
        }

        setStatus(0);
        updateDurationText(0, this.duration);
    }

    @Override
    public void onProgress(int position) {
        if (null == audio || !audioPlayer.getAudioPath().equalsIgnoreCase(audio.getLocalUrl())) {
            return;
        }

        // Reasserts the playing look on each tick; startAnimation leaves an already running
        // animation alone.
        setStatus(1);
        updateDurationText(position, this.duration);
    }

    public interface VoiceActionListener {
        void onContentClick();
    }
}
