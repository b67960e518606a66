/*
 * A press-and-hold voice recorder panel that lets the user build one voice clip from several
 * takes, play it back, and then confirm or discard it. Holding the record image starts the
 * injected recorder with whatever time remains under MAX_VOICE_DURATION. Each finished take is
 * appended to the file at voicePath, and the clip's total length is kept in voiceDuration.
 * Recording and playback callbacks drive the duration label and button states, and hold the wake
 * lock, when one is set, while they run. The recorder, the monitors, the player and the wake lock
 * all come in through setters, and the owner learns the result through OnPublishVoiceListener.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.AudioRecorder;
import com.sysato.me.audio.PlaybackListener;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.audio.RecordingListener;
import com.sysato.me.audio.RecordingMonitor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PublishVoiceView extends RelativeLayout implements View.OnClickListener, PlaybackListener, RecordingListener {

    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private TextView recordText;
    private ImageView recordImage;
    private ImageView playImage;
    private TextView playText;
    private TextView confirmButton;
    private ImageView exitButton;

    private Context context;

    /**
     * Notified when a take begins and whenever the voice is confirmed or cleared; a null path
     * means there is no voice.
     */
    private OnPublishVoiceListener listener;
    private AudioRecorder recorder;
    private RecordingMonitor recorderListener;
    private AudioPlayer audioPlayer;
    private PlaybackTracker audioPlayerListener;

    private PowerManager.WakeLock wakeLock;
    private AnimationDrawable playAnimation;

    private String voicePath;
    /**
     * Length in ms of the clip already saved at voicePath, not counting a take in progress; it
     * limits new takes and offsets the live timer.
     */
    private int voiceDuration = 0;

    private static final int MESSAGE_AUDIO_DURATION = 1001;
    private static final int MESSAGE_AUDIO_VOLUME = 1002;

    // Maximum total voice length in milliseconds
    private static final int MAX_VOICE_DURATION = 360000;

    /**
     * Callback for the hosting screen; onVoiceChanged gets null when the voice is discarded and
     * the current path, which may be null, on confirm.
     */
    public interface OnPublishVoiceListener {
        void onRecordStarted();

        void onVoiceChanged(String filePath);
    }

    /**
     * Created on the thread that builds the view, so the callback methods below post here instead
     * of touching views directly. Duration messages change the label only while the monitor still
     * reports recording, so an update that arrives after a take ends cannot overwrite the final
     * text.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MESSAGE_AUDIO_VOLUME:
                    break;
                case MESSAGE_AUDIO_DURATION: {
                    if (msg.obj instanceof Long && recorderListener.isRecording()) {
                        Long time = (Long) msg.obj;
                        showPlayDuration(time.longValue());
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * All constructors funnel here, so the layout is inflated once before any setter can run.
     */
    public PublishVoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    public PublishVoiceView(Context context) {
        this(context, null, 0);
    }

    public PublishVoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view and wires its listeners; the record image takes raw
     * touches rather than clicks because a take lasts exactly as long as the finger stays down.
     */
    private void initView() {
        LayoutInflater.from(context).inflate(R.layout.publish_voice_view, this);

        topLayout = (RelativeLayout) findViewById(R.id.publish_voice_top_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.publish_voice_bottom_layout);
        recordImage = (ImageView) findViewById(R.id.publish_voice_record_iv);
        recordText = (TextView) findViewById(R.id.publish_voice_record_tv);
        recordText.setText(R.string.start_voice);
        recordImage.setOnTouchListener(touchListener);
        playImage = (ImageView) findViewById(R.id.publish_voice_play_iv);
        playImage.setOnClickListener(this);
        playText = (TextView) findViewById(R.id.publish_voice_play_tv);
        confirmButton = (TextView) findViewById(R.id.publish_voice_confirm_btn);
        confirmButton.setOnClickListener(this);
        exitButton = (ImageView) findViewById(R.id.publish_voice_exit_btn);
        exitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The play image toggles: it stops an active playback and otherwise starts the saved clip;
        // nothing happens until a clip exists.
        switch (v.getId()) {
            case R.id.publish_voice_play_iv: {
                if (!TextUtils.isEmpty(voicePath)) {
                    if (!audioPlayerListener.isPlaying()) {
                        playVoice();
                    } else {
                        pausePlayback();
                    }
                }
                break;
            }
            // Clearing the path and duration discards the clip only as far as this view is
            // concerned; the file on disk is left in place here.
            case R.id.publish_voice_exit_btn: {
                if (listener != null) {
                    voicePath = null;
                    voiceDuration = 0;
                    listener.onVoiceChanged(voicePath);
                }
                hideRecordPanel();
                break;
            }
            // Confirm reports whatever path is current, which is null if no take was kept.
            case R.id.publish_voice_confirm_btn:
                if (listener != null) {
                    listener.onVoiceChanged(voicePath);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The player monitor and the recorder monitor must be set before the view is used, because
     * onClick, hideRecordPanel, startRecording and the handler call them without a null check; the
     * wake lock and recorder are checked before use.
     */
    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public void setRecorder(AudioRecorder audioRecorder) {
        this.recorder = audioRecorder;
    }

    public void setRecorderListener(RecordingMonitor recorderListener) {
        this.recorderListener = recorderListener;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public void setAudioPlayerListener(PlaybackTracker audioPlayerListener) {
        this.audioPlayerListener = audioPlayerListener;
    }

    /**
     * Loads an existing clip. The fully qualified util AudioRecorder used here is a different
     * class from the imported audio recorder.
     */
    public void setPublishVoice(String filePath) {
        voicePath = filePath;
        voiceDuration = com.sysato.me.util.AudioRecorder.getAudioDuration(filePath);
        refreshDurationText();
    }

    /**
     * Panel visibility is judged only by the top layout, which show and hide toggle together with
     * the bottom styling.
     */
    public boolean isPanelVisible() {
        return topLayout.getVisibility() == View.VISIBLE;
    }

    private void showRecordPanel() {
        if (!isPanelVisible()) {
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setBackgroundResource(R.color.bg_publish_voice_bottom);
            bottomLayout.setClickable(true);
            playImage.setBackgroundResource(R.drawable.voice_record_pop_view_icon);
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any playback is stopped even when the panel is already hidden.
     */
    public void hideRecordPanel() {
        if (audioPlayerListener.isPlaying()) {
            audioPlayer.stop();
        }

        if (isPanelVisible()) {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setBackgroundResource(R.color.transparent);
            bottomLayout.setClickable(false);
            confirmButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true on ACTION_DOWN claims the gesture, so the later UP or CANCEL arrives and ends
     * the take. If the recorder refuses to start, returning false lets the gesture go and the
     * pressed state is undone. MOVE is consumed so the gesture stays with this view.
     */
    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    if (startRecording()) {
                        result = true;
                    } else {
                        v.setPressed(false);
                        result = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    stopRecording();
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    result = true;
                    break;
                default:
                    break;
            }

            return result;
        }
    };

    private boolean startRecording() {
        boolean result = false;

        // The checks run in order, and each failure shows its own toast and returns false: first
        // no external storage, then too little space as judged by FileUtils.hasFreeSpace(5).
        if (!FileUtils.isExternalStorageAvailable()) {
            ToastUtils.showToast(R.string.alert_send_voice_without_sdcard);
        } else if (!FileUtils.hasFreeSpace(5)) {
            ToastUtils.showToast(R.string.alert_sdcrad_free_size_not_enought);
        } else {
            // Playback is stopped first, so a take never starts over a playing clip.
            if (audioPlayerListener.isPlaying()) {
                audioPlayer.stop();
            }
            // Each take gets only the time left. With 60000 ms saved, the recorder is given 360000
            // - 60000 = 300000 ms; once the clip reaches the limit, remainTime is 0 and no take
            // starts.
            int remainTime = MAX_VOICE_DURATION - voiceDuration;
            if (remainTime > 0 && recorder != null) {
                result = recorder.start(remainTime, recorderListener);
            }
        }

        return result;
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * Switches to the recording look: confirm and exit become INVISIBLE, which keeps their space,
     * and the play image becomes a running animation. The cast requires voice_record_pop_view_icon
     * to be an AnimationDrawable, and the playAnimation saved here is what onFinished stops later.
     */
    private void showRecordingState() {
        showRecordPanel();

        confirmButton.setVisibility(View.INVISIBLE);
        exitButton.setVisibility(View.INVISIBLE);
        playImage.setClickable(false);
        recordText.setText(R.string.release_voice);
        playImage.setBackgroundResource(R.drawable.voice_record_pop_view_icon);
        playAnimation = (AnimationDrawable) playImage.getBackground();
        if (!playAnimation.isRunning()) {
            playAnimation.start();
        }
    }

    /**
     * Merges a finished take into the saved clip. The first take, or a take recorded after the
     * saved file vanished, simply becomes voicePath. A later take has its bytes after the header
     * copied onto the end of the existing file, and the temporary take file is deleted in finally
     * whether or not the copy succeeded.
     */
    private void appendVoiceFile(String recordFilePath) {
        if (!TextUtils.isEmpty(recordFilePath) && FileUtils.isFileExists(recordFilePath)) {
            if (TextUtils.isEmpty(voicePath) || !FileUtils.isFileExists(this.voicePath)) {
                voicePath = recordFilePath;
            } else {
                File recordFile = new File(voicePath);
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(recordFile, true);
                    RandomAccessFile randomAccessFile = new RandomAccessFile(recordFilePath, "r");
                    // Skip the 6-byte header of the new recording before appending
                    randomAccessFile.seek(6);
                    byte[] buffer = new byte[8192];
                    int n = -1;
                    while ((n = randomAccessFile.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, n);
                    }
                    randomAccessFile.close();
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    File tempFile = new File(recordFilePath);
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Rounds up to whole seconds and formats the result with ' after minutes and '' after seconds.
     * For 61500 ms: 61 + 1 = 62 s, giving 1'2''. 120000 ms gives 2' with the seconds left out, 400
     * ms gives 1'', and 0 gives 0''.
     */
    private String formatDuration(int durationTimeMillion) {
        String timeString = null;
        int duration = durationTimeMillion / 1000 + (durationTimeMillion % 1000 > 0 ? 1 : 0);
        int minutes = 0;
        int seconds = 0;
        if (duration >= 60) {
            minutes = duration / 60;
        }
        seconds = duration % 60;

        if (minutes > 0 && seconds > 0) {
            timeString = new StringBuilder().append(minutes)
                    .append("'")
                    .append(seconds)
                    .append("''")
                    .toString();
        } else if (minutes > 0) {
            timeString = new StringBuilder().append(minutes)
                    .append("'")
                    .toString();
        } else {
            timeString = new StringBuilder().append(seconds)
                    .append("''")
                    .toString();
        }
        return timeString;
    }

    @Override
    public void onVolumeChanged(int volume) {
        Message msg = handler.obtainMessage(MESSAGE_AUDIO_VOLUME, volume);
        handler.sendMessage(msg);
    }

    /**
     * Posts through the handler, so the label changes on the handler's thread whichever thread
     * reports the update.
     */
    @Override
    public void onDurationUpdate(long duration) {
        Message msg = handler.obtainMessage(MESSAGE_AUDIO_DURATION, duration);
        handler.sendMessage(msg);
    }

    /**
     * Begins the recording state: it acquires the wake lock, resets the label to the saved length,
     * switches the panel to its recording look and then notifies the owner.
     */
    @Override
    public void onStart() {
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        refreshDurationText();
        showRecordingState();
        if (listener != null) {
            listener.onRecordStarted();
        }
    }

    /**
     * Ends a take. It relies on playAnimation having been set by showRecordingState, and it
     * restores the idle buttons before judging the result. The length check reads voicePath after
     * appending, so it measures the whole clip: under 500 ms the file is deleted and voicePath
     * cleared, otherwise voiceDuration takes the new total.
     */
    @Override
    public void onFinished(boolean success, String fileName) {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        recordImage.setPressed(false);
        if (playAnimation.isRunning()) {
            playAnimation.stop();
        }

        confirmButton.setVisibility(View.VISIBLE);
        exitButton.setVisibility(View.VISIBLE);
        playImage.setClickable(true);
        recordText.setText(R.string.start_voice);
        playImage.setBackgroundResource(R.drawable.btn_start_normal);

        if (success) {
            appendVoiceFile(fileName);
            int duration = com.sysato.me.util.AudioRecorder.getAudioDuration(voicePath);
            if (duration < 500) {
                File file = new File(voicePath);
                file.delete();
                voicePath = null;
                ToastUtils.showToast(getResources().getString(R.string.alert_audio_too_short));
            } else {
                voiceDuration = duration;
            }
        } else {
            ToastUtils.showToast(getResources().getString(R.string.alert_audio_too_short));
        }

        refreshDurationText();
    }

    /**
     * Reads the length from the file rather than from voiceDuration, so the label matches what is
     * on disk; with no clip it shows 0''.
     */
    private void refreshDurationText() {
        if (!TextUtils.isEmpty(voicePath) && FileUtils.isFileExists(voicePath)) {
            int duration = com.sysato.me.util.AudioRecorder.getAudioDuration(voicePath);
            String timeString = formatDuration(duration);
            playText.setText(timeString);
        } else {
            playText.setText("0''");
        }
    }

    /**
     * Live timer while recording: 5000 ms saved plus 2300 ms elapsed is 7300 ms, which shows as
     * 8'' after rounding up.
     */
    private void showPlayDuration(long time) {
        int durationTime = voiceDuration + (int) time;
        String playingText = formatDuration(durationTime);
        playText.setText(playingText);
    }

    /**
     * Stops any current playback and then plays the saved file from voicePath.
     */
    private void playVoice() {
        if (voicePath != null && FileUtils.isFileExists(voicePath)) {
            pausePlayback();
            audioPlayer.play(voicePath, audioPlayerListener);
        }
    }

    /**
     * Stops playback through the player; no position is kept here.
     */
    private void pausePlayback() {
        if (audioPlayerListener.isPlaying()) {
            audioPlayer.stop();
        }
    }

    public void setOnPublishVoiceListener(OnPublishVoiceListener listener) {
        this.listener = listener;
    }

    /* PlaybackListener */
    @Override
    public void onStart(int audioDuration, int currentPosition) {
        // At playback start the label shows the full clip length, which onProgress positions then
        // replace.
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        playImage.setBackgroundResource(R.drawable.btn_pause_normal);
        showPlayTime(audioDuration);
    }

    /**
     * At playback end the play icon and the saved-length label come back, and the wake lock is
     * released only if it is held.
     */
    @Override
    public void onStop() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        playImage.setBackgroundResource(R.drawable.btn_start_normal);
        refreshDurationText();
    }

    @Override
    public void onProgress(int currentPosition) {
        showPlayTime(currentPosition);
    }

    /**
     * Non-positive times show 0'' directly; other times go through the round-up in formatDuration.
     */
    private void showPlayTime(long time) {
        if (time <= 0) {
            playText.setText("0''");
        } else {
            String playTime = formatDuration((int) time);
            playText.setText(playTime);
        }
    }

}
