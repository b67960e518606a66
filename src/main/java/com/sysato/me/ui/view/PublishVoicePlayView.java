/*
 * Playback row for a publish's voice clip, with a play/pause button, a numbered progress bar and a
 * position/duration text, kept in step with the PlaybackTracker it registers on through
 * setAudioPlayerListener. setPublish binds the publish and shows the clip's full length. The
 * tracker callbacks then switch the button between pause and play backgrounds and redraw progress,
 * but only when the tracker's path matches the clip's local URL, ignoring case. Taps on the button
 * go to the PlayActionListener.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.sysato.me.audio.PlaybackListener;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.util.log.LogManager;

public class PublishVoicePlayView extends RelativeLayout implements PlaybackListener {

    private static final String TAG = PublishVoicePlayView.class.getSimpleName();

    private PlayActionListener listener;

    private ImageView playButton;
    private NumberProgressBar progressBar;
    private TextView infoView;
    private TextView durationView;

    private PublishInfo publish;
    /**
     * Clip length in milliseconds, from the publish's audio on bind and replaced by the player's
     * value in onStart.
     */
    private long duration;

    private PlaybackTracker audioPlayer;

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.publish_play_view_play_btn:
                    if (null != listener) {
                        listener.onPlayClick();
                    }
                    break;
            }
        }
    };
    private Context context;

    public PublishVoicePlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        initViews();
    }

    public PublishVoicePlayView(Context context) {
        this(context, null, 0);
    }

    public PublishVoicePlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setVoiceActionListener(PlayActionListener l) {
        listener = l;
    }

    public void setAudioPlayerListener(PlaybackTracker p) {
        audioPlayer = p;
        if (null != audioPlayer) {
            audioPlayer.addListener(this);
        }
    }

    /**
     * 设置播放数据
     *
     * @param p
     */
    public void setPublish(PublishInfo p) {
        publish = p;

        if (null == publish) {
            playButton.setBackgroundResource(R.drawable.publish_audio_btn_start_play);
        } else {
            // Only the cases where this clip isn't the one playing reset the button to start-play;
            // a match leaves its current background.
            if (null != audioPlayer && audioPlayer.isPlaying()) {
                final String path = audioPlayer.getAudioPath();
                if (null == path || null == publish.getAudio()
                        || !path.equalsIgnoreCase(publish.getAudio().getLocalUrl())) {
                    playButton.setBackgroundResource(R.drawable.publish_audio_btn_start_play);
                }
            } else {
                playButton.setBackgroundResource(R.drawable.publish_audio_btn_start_play);
            }

            // A publish without audio keeps the previous duration and progress.
            if (null != p.getAudio()) {
                this.duration = p.getAudio().getDuration();
                updateProgress(0, this.duration);
            }
        }
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_publish_voice_play_view, this);

        playButton = (ImageView) findViewById(R.id.publish_play_view_play_btn);
        playButton.setOnClickListener(clickListener);
        progressBar = (NumberProgressBar) findViewById(R.id.publish_play_view_play_progressbar);
        infoView = (TextView) findViewById(R.id.publish_play_view_play_info);
        durationView = (TextView) findViewById(R.id.publish_play_view_play_dur_info);
        // The separate duration text is hidden from the start but is still updated with each
        // progress change.
        durationView.setVisibility(GONE);
    }

    /**
     * 更新语音进度
     *
     * @param position
     * @param duration
     */
    private void updateProgress(int position, long duration) {
        progressBar.incrementProgressBy(1);
        if (duration == 0) {
            progressBar.setProgress(10000);
        } else {
            // Progress runs on a 0 to 10000 scale, and the long cast keeps position*10000 from
            // overflowing int: 300000 ms would give 3,000,000,000. Position 15000 of 60000 gives
            // 2500; a zero duration shows full progress.
            progressBar.setProgress((int) ((long) position * 10000 / duration));
        }

        StringBuilder positionText = new StringBuilder();
        StringBuilder durationText = new StringBuilder();

        // Both times are rounded up to whole seconds and split into minutes and seconds; minutes
        // print only when nonzero, seconds when nonzero or when there are no minutes. E.g.
        // position 61500 and duration 60000 give 1'2''/1', and position 0 gives 0''.
        int posSec = position / 1000 + (position % 1000 > 0 ? 1 : 0);
        int posMin = 0;
        int posRem = 0;
        long durSec = 0;
        long durMin = 0;
        long durRem = 0;

        posMin = posSec / 60;
        posRem = posSec % 60;

        durSec = duration / 1000 + (duration % 1000 > 0 ? 1 : 0);
        durMin = durSec / 60;
        durRem = durSec % 60;

        if (posMin > 0) {
            positionText.append(posMin + "'");
        }

        if (posRem > 0 || posMin <= 0) {
            positionText.append(posRem + "''");
        }

        if (durMin > 0) {
            durationText.append(durMin + "'");
        }

        if (durRem > 0 || durMin <= 0) {
            durationText.append(durRem + "''");
        }

        infoView.setText(positionText.toString() + "/" + durationText.toString());
        durationView.setText(durationText.toString());
    }

    @Override
    public void onStart(int position, int duration) {
        // Each callback ignores events unless the tracker's path is this publish's clip, so views
        // bound to other clips stay unchanged.
        if (null == publish || null == publish.getAudio() ||
                !audioPlayer.getAudioPath().equalsIgnoreCase(publish.getAudio().getLocalUrl())) {
            return;
        }

        LogManager.info(TAG, "onStart play publish audio: " + publish.getId());

        // Playing shows the pause background, and the player's duration replaces the stored one
        // for later progress updates.
        playButton.setBackgroundResource(R.drawable.publish_audio_btn_pause_play);
        this.duration = duration;
        updateProgress(position, this.duration);
    }

    @Override
    public void onStop() {
        if (null == publish || null == publish.getAudio() ||
                !audioPlayer.getAudioPath().equalsIgnoreCase(publish.getAudio().getLocalUrl())) {
            return;
        }

        LogManager.info(TAG, "onStop play publish audio: " + publish.getId());
        playButton.setBackgroundResource(R.drawable.publish_audio_btn_start_play);
        // On stop, progress and text return to the start.
        updateProgress(0, this.duration);
    }

    @Override
    public void onProgress(int position) {
        if (null == publish || null == publish.getAudio() ||
                !audioPlayer.getAudioPath().equalsIgnoreCase(publish.getAudio().getLocalUrl())) {
            return;
        }

        // Each tick reasserts the pause background before redrawing progress.
        playButton.setBackgroundResource(R.drawable.publish_audio_btn_pause_play);
        updateProgress(position, this.duration);
    }

    /**
     * 播放控制监听器
     */
    public interface PlayActionListener {
        void onPlayClick();
    }
}
