/*
 * Records microphone audio into a new, uniquely named AMR narrowband file under the application's
 * audio directory and reports start and stop to a RecordingMonitor. start configures, prepares and
 * starts a MediaRecorder, and on any failure it clears its own fields and deletes the empty file.
 * stop, the info listener on a duration or size limit, and the error listener each tear the
 * recorder down. Both listeners act only on the current recorder, so callbacks from an older
 * recorder are ignored.
 */
package com.sysato.me.audio;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioRecorder {

	private static final String TAG = AudioRecorder.class.getSimpleName();

	private MediaRecorder mediaRecorder;
	private String outputPath;
	private RecordingMonitor listener;

	/**
	 * Returns true only once recording has started and the monitor has received the recorder and
	 * output path. The duration goes to setMaxDuration, and reaching that limit later triggers
	 * stop through the info listener.
	 */
	public synchronized boolean start(int durataion, RecordingMonitor listener) {
		this.listener = listener;
		this.mediaRecorder = new MediaRecorder();
		mediaRecorder.setOnErrorListener(errorListener);
		mediaRecorder.setOnInfoListener(infoListener);

		String audioPath = WooApplication.getInstance().getAudioPath();
		if (TextUtils.isEmpty(audioPath)) {
			return false;
		}

		// A random UUID name keeps each recording from overwriting an earlier one: the file is the
		// audio directory string followed directly by "<uuid>.amr".
		outputPath = audioPath + UUID.randomUUID().toString() + ".amr";
		File file = FileUtils.createFile(outputPath);
		if (file == null) {
			LogManager.error(TAG, "Start audio record failed");
			mediaRecorder = null;
			outputPath = null;
			return false;
		}

		try {
			LogManager.info(TAG, "Config media recorder.");

			// MediaRecorder needs the audio source before the output format, and the format before
			// the encoder and output file. Calls out of that order throw IllegalStateException,
			// which the catch turns into a false return.
			mediaRecorder.setMaxDuration(durataion);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(outputPath);
		} catch (IllegalStateException e) {
			LogManager.info(TAG, "Config media recorder failed.");
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			outputPath = null;

			if (file != null && file.exists()) {
				file.delete();
			}

			return false;
		}

		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			LogManager.info(TAG, "Start audio record successed");
			if (this.listener != null) {
				this.listener.onStart(mediaRecorder, outputPath);
			}
			return true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mediaRecorder.release();
		mediaRecorder = null;
		outputPath = null;

		if (file != null && file.exists()) {
			file.delete();
		}

		return false;
	}

	/**
	 * Returns the finished file's path, or null when no recorder is active or its stop threw. The
	 * monitor receives the same value, so a null path reaches it as a failed recording.
	 */
	public synchronized String stop() {
		String audioFile = null;
		if (mediaRecorder != null) {
			try {
				// MediaRecorder.stop throws when no valid data was captured, for example on a very
				// short recording. The path is then dropped so the file is reported as unusable.
				mediaRecorder.stop();
			} catch (Exception e) {
				LogManager.info(TAG, "Stop audio record failed");
				outputPath = null;
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (this.listener != null) {
				this.listener.onStop(outputPath);
			}

			audioFile = outputPath;
		}

		return audioFile;
	}

	private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {

		@Override
		public void onError(MediaRecorder mr, int what, int extra) {

			// Ignores errors from a recorder that is no longer current, so a new recording is
			// never torn down by an old one.
			if (mr != mediaRecorder)
				return;

			LogManager.info(TAG, "onError extra ---- " + extra);
			if (listener != null) {
				// On this path the monitor gets onError, not onStop, and hears of the failure
				// before the recorder is released.
				listener.onError();
			}

			switch (what) {
			case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
				LogManager.info(TAG, "onError: MEDIA_RECORDER_INFO_UNKNOWN");
				break;

			default:
				LogManager.info(TAG, "onError unknow info ---- " + what);
				break;
			}

			LogManager.info(TAG, "Stop audio record because of error happend.");
			try {
				mediaRecorder.stop();
			} catch (Exception e) {
				LogManager.info(TAG, "Stop audio record failed");
				outputPath = null;
			}

			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	};

	private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {

		@Override
		public void onInfo(MediaRecorder mr, int what, int extra) {

			if (mr != mediaRecorder)
				return;

			LogManager.info(TAG, "onInfo extra ---- " + extra);

			switch (what) {
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
				LogManager.info(TAG, "onInfo: MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
				// stop() is synchronized on this object and passes the file path to the monitor,
				// so a recording that reaches its limit finishes like a normal stop.
				stop();

				break;
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
				LogManager.info(TAG, "onInfo: MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
				stop();

				break;
			case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
				LogManager.info(TAG, "onInfo: MEDIA_RECORDER_INFO_UNKNOWN");
				break;
			default:
				LogManager.info(TAG, "onInfo unknow info ---- " + what);
				break;
			}
		}
	};

}
