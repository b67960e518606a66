/*
 * Records microphone audio into a new AMR narrowband file in the app's audio directory and reports
 * state to an AudioRecorderListener. start returns a recorder only if recording actually began,
 * otherwise null. stop ends the recording, releases the MediaRecorder and returns the file path,
 * or null if stopping failed. The recorder field is shared with the error callback, which releases
 * it, so after an error stop() does nothing.
 */
package com.sysato.me.util;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioRecorder {

    /**
     * Non-null only while recording. It is set to null by stop, by the error listener and by a
     * failed start.
     */
    private MediaRecorder recorder;
    private String filePath;
    private AudioRecorderListener listener;

    private AudioRecorder() {
    }

    /**
     * maxDuration goes to MediaRecorder.setMaxDuration, which takes milliseconds.
     */
    public static AudioRecorder start(AudioRecorderListener listener, int maxDuration) {
        AudioRecorder audioRecorder = new AudioRecorder();

        audioRecorder.listener = listener;

        return !audioRecorder.startRecording(maxDuration) ? null : audioRecorder;
    }

    public String stop() {
        String path = null;

        if (recorder != null) {
            LogManager.info("AudioUtils", "Stop audio record");
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example when
                // stop follows start very quickly. In that case the path is dropped and null is
                // returned.
                recorder.stop();
                path = filePath;
            } catch (Exception e) {
                LogManager.info("AudioUtils", "Stop audio record failed");
                filePath = null;
            }

            // reset and release run whether or not stop succeeded, so the native recorder is
            // always freed here. The listener then receives false.
            recorder.reset();
            recorder.release();
            recorder = null;

            listener.onRecordStateChanged(false);

            LogManager.info("AudioUtils", "Stop audio record successed");
        }

        return path;
    }

    /**
     * Returns the duration in milliseconds. It returns 0 for a null path, a missing file, a
     * directory or any caught failure while preparing. The player is reset and released in finally
     * on every path.
     */
    public static int getAudioDuration(String path) {
        int duration = 0;

        if (path != null) {
            File file = new File(path);

            if (file.exists() && !file.isDirectory()) {
                MediaPlayer player = new MediaPlayer();

                try {
                    player.setDataSource(path);
                    player.prepare();
                    duration = player.getDuration();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    player.reset();
                    player.release();
                }
            }
        }

        return duration;
    }

    private boolean startRecording(int maxDuration) {
        boolean success = false;

        LogManager.info("AudioUtils", "Start audio record");

        recorder = new MediaRecorder();
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener(){

            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {

                // The listener receives true here, as opposed to false from stop(). The recorder
                // is then released and cleared, so a later stop() skips it.
                listener.onRecordStateChanged(true);

                recorder.reset();
                recorder.release();
                recorder = null;
            }

        });

        // If the audio directory is empty, success stays false and start returns null.
        String dir = WooApplication.getInstance().getAudioPath();

        if (!TextUtils.isEmpty(dir)) {
            // A random UUID name gives every recording its own file.
            filePath = dir + UUID.randomUUID().toString() + ".amr";

            File file = FileUtils.createFile(filePath);

            if (file == null) {
                LogManager.error("AudioUtils", "Start audio record failed");
                recorder = null;
                filePath = null;
            } else {
                // MediaRecorder needs this order: source, output format, encoder, output file,
                // then prepare and start. Calling them out of order throws IllegalStateException.
                recorder.setMaxDuration(maxDuration);
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                recorder.setOutputFile(filePath);
                try {
                    recorder.prepare();
                    recorder.start();

                    LogManager.info("AudioUtils", "Start audio record successed");

                    // onRecordStart is called only after start() has returned without throwing.
                    listener.onRecordStart();

                    success = true;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    recorder = null;
                    filePath = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    recorder = null;
                    filePath = null;
                }
            }
        }

        return success;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * onRecordStart fires once recording begins. onRecordStateChanged gets false from stop() and
     * true from the error listener.
     */
    public interface AudioRecorderListener {

        public void onRecordStart();

        public void onRecordStateChanged(boolean isTimeout);

    }

}
