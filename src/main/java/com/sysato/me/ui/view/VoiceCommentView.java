/*
 * Displays a voice comment as an animated play icon, a duration label and a bar whose width grows
 * with the clip length. It listens to a shared PlaybackTracker. When playback starts or stops, the
 * view compares the tracker's current audio path with its own comment's local file and animates
 * only on a match. setComment also matches the icon to whatever is already playing, which matters
 * when a view is bound to another comment.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.PlaybackListener;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.vo.WZMediaFile;

public class VoiceCommentView extends RelativeLayout implements PlaybackListener {

    private Context context;

    private ImageView playIcon;
    private TextView durationText;
    private TextView lengthText;

    private PlaybackTracker audioPlayer;

    /**
     * Bar width in pixels for a clip of 60 seconds or more. Set it through setMaxLenght before
     * setComment, because the width is computed there.
     */
    private int maxLength;

    private Comment comment;

    public VoiceCommentView(Context context) {
        this(context, null, 0);
    }

    public VoiceCommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceCommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        initViews();
    }

    /**
     * After registration the tracker calls onStart and onStop on this view.
     */
    public void setAudioPlayerListener(PlaybackTracker player) {

        audioPlayer = player;
        if (audioPlayer != null) {
            audioPlayer.addListener(this);
        }
    }

    public void setMaxLenght(int maxLength) {
        this.maxLength = maxLength;
    }

    private void initViews() {

        LayoutInflater.from(context).inflate(R.layout.layout_voice_comment_view, this);

        playIcon = (ImageView) findViewById(R.id.voice_comment_view_play_icon);
        lengthText = (TextView) findViewById(R.id.voice_comment_view_voice_length);
        durationText = (TextView) findViewById(R.id.voice_comment_view_voice_duration);
    }

    public void setComment(Comment comment) {

        this.comment = comment;

        if (null == this.comment) {

            stopIconAnimation();

        } else {

            // The icon animates only if something is playing and its path matches this comment's
            // local audio file, ignoring case.
            if (audioPlayer != null && audioPlayer.isPlaying()) {

                String playPath = audioPlayer.getAudioPath();
                WZMediaFile wzMediaFile = this.comment.getAudio();
                if (playPath != null && wzMediaFile != null && playPath.equalsIgnoreCase(wzMediaFile.getLocalUrl())) {
                    startIconAnimation();
                } else {
                    stopIconAnimation();
                }

            } else {
                stopIconAnimation();
            }

            // The duration comes in milliseconds from the first media file and is rounded up to
            // whole seconds. For example, 75500 ms gives 75 s with a remainder, so 76 s.
            long duration = this.comment.getMedia_files().get(0).getDuration();
            long sec = duration / 1000;
            sec = (duration % 1000) > 0 ? sec + 1 : sec;

            StringBuilder strBuilder = new StringBuilder();
            // Minutes are written with one quote mark and seconds with two. 76 s gives "1'16''",
            // 30 s gives "30''", and exactly 60 s gives "1'" because the seconds part is zero.
            if (sec >= 60) {
                strBuilder.append(sec / 60 + "'");
            }
            if (sec % 60 > 0) {
                strBuilder.append(sec % 60 + "''");
            }

            // Capping at 60 seconds bounds the bar. 30 s gives half of maxLength, and anything
            // from 60 s up gives the full maxLength.
            sec = sec > 60 ? 60 : sec;
            int lenght = (int) sec * maxLength / 60;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(lenght, 1);
            lengthText.setLayoutParams(params);
            durationText.setText(strBuilder.toString());
        }
    }

    public void startIconAnimation() {
        AnimationDrawable playAnimation = (AnimationDrawable) playIcon.getDrawable();
        if (!playAnimation.isRunning()) {
            playAnimation.start();
        }
    }

    public void stopIconAnimation() {
        AnimationDrawable playAnimation = (AnimationDrawable) playIcon.getDrawable();
        if (playAnimation.isRunning()) {
            playAnimation.stop();
        }
        // After stopping, a fixed frame is selected, so the icon shows a still image rather than
        // whichever frame was current.
        playAnimation.selectDrawable(2);
    }

    @Override
    public void onStart(int duration, int position) {

        // The view reacts only if its comment has audio, and only when the tracker's path matches
        // that audio's local URL.
        if (comment != null && comment.getAudio() != null) {

            WZMediaFile wzMediaFile = comment.getAudio();
            if (audioPlayer.getAudioPath().equalsIgnoreCase(wzMediaFile.getLocalUrl())) {
                startIconAnimation();
            }
        }
    }

    @Override
    public void onStop() {
        if (comment != null && comment.getAudio() != null) {

            WZMediaFile wzMediaFile = comment.getAudio();
            if (audioPlayer.getAudioPath().equalsIgnoreCase(wzMediaFile.getLocalUrl())) {
                stopIconAnimation();
            }
        }
    }

    @Override
    public void onProgress(int progress) {

    }

}
