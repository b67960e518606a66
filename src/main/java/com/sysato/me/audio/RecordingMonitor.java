/*
 * Connects an AudioRecorder's lifecycle to RecordingListeners. onStart takes the recorder and
 * output path, acquires an optional wake lock and launches a polling thread. onStop and onError
 * release the lock, end polling by clearing the recording flag, and report the outcome. While
 * recording, the thread samples every 200 ms and sends each listener a volume level and the file's
 * duration.
 */
package com.sysato.me.audio;

import android.media.MediaRecorder;
import android.os.PowerManager;

import com.sysato.me.util.AudioRecorder;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;

public class RecordingMonitor {

	private static final String TAG = RecordingMonitor.class.getSimpleName();

	private MediaRecorder mediaRecorder;
	private String outputPath;
	private boolean recording;

	private PowerManager.WakeLock wakeLock;
	private Thread monitorThread;

	private ArrayList<RecordingListener> listeners = new ArrayList<RecordingListener>();

	public void onStart(MediaRecorder mediaRecorder, String outputPath) {
		LogManager.info(TAG, "onStart====" + mediaRecorder);

		// Set before the thread starts, because its loop exits at once while this flag is false.
		this.recording = true;
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		this.mediaRecorder = mediaRecorder;
		this.outputPath = outputPath;
		this.monitorThread = new MonitorThread();
		this.monitorThread.start();

		synchronized (listeners) {
			for (RecordingListener listener : listeners) {
				listener.onStart();
			}
		}
	}

	public void onStop(String outputPath) {
		LogManager.info(TAG, "onStop====");
		this.recording = false;
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		// Dropping the reference does not interrupt the thread; it ends at its next check of the
		// cleared flag.
		monitorThread = null;
		synchronized (listeners) {
			for (RecordingListener listener : listeners) {
				// Success is false when the recorder's stop failed and the path is null.
				listener.onFinished(outputPath != null, outputPath);
			}
		}
	}

	public void onError() {
		LogManager.info(TAG, "onError====");
		this.recording = false;
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		monitorThread = null;
		synchronized (listeners) {
			for (RecordingListener listener : listeners) {
				listener.onFinished(false, null);
			}
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Turns the peak amplitude since the previous getMaxAmplitude call into a small level.
	 * Amplitude 1000 gives (int)(10·log10 1000) = 30, then 30/7 = 4; the maximum 32767 gives 45/7
	 * = 6. Zero or a failed read stays 0.
	 */
	private int getVolumeLevel() {
		int level = 0;
		if (mediaRecorder != null && recording) {
			try {
				level = mediaRecorder.getMaxAmplitude();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (level != 0) {
				level = (int) (10 * Math.log(level) / Math.log(10)) / 7;
			}
		}

		return level;
	}

	public void addListener(RecordingListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(RecordingListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private class MonitorThread extends Thread {

		@Override
		public void run() {
			while (recording) {
				try {
					// Sleeping first means the first update arrives about 200 ms after start.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Checked again after the sleep, because recording may have ended while the thread
				// slept.
				if (mediaRecorder == null || !recording)
					break;

				int level = getVolumeLevel();
				long audioDuration = AudioRecorder.getAudioDuration(outputPath);

				LogManager.info(TAG, audioDuration + ": " + level);
				synchronized (listeners) {
					for (RecordingListener listener : listeners) {
						listener.onVolumeChanged(level);
						listener.onDurationUpdate(audioDuration);
					}
				}
			}
		}

	}

}
