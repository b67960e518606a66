/*
 * Tracks one playback for any number of PlaybackListeners. AudioPlayer calls onStart with the
 * started MediaPlayer, which acquires an optional wake lock, reports position and duration, and
 * schedules a task that reads the position every 100 ms and sends it as progress. onStop and
 * onError cancel that task, release the lock, tell listeners to stop and clear the stored path.
 */
package com.sysato.me.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;

public class PlaybackTracker {

	private static final String TAG = PlaybackTracker.class.getSimpleName();
	private boolean playing = false;
	
	private MediaPlayer mediaPlayer;
	private int duration = 0;
	private int position = 0;
	private String audioPath = "";

	private ArrayList<PlaybackListener> listeners = new ArrayList<PlaybackListener>();
	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Created with the no-argument constructor, so the task is posted to the looper of the thread
	 * that built the tracker and runs there.
	 */
	private Handler handler = new Handler();
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			position = mediaPlayer.getCurrentPosition();
			// Locks the same list that addListener and removeListener lock, so the list is not
			// changed while it is iterated.
			synchronized (listeners) {
				for (PlaybackListener listener : listeners) {
					listener.onProgress(position);
				}
			}
			
			// The task reposts itself, so progress keeps arriving until onStop or onError removes
			// the callback.
			handler.postDelayed(updateTask, 100);
		}
	};

	public void onStart(MediaPlayer mediaPlayer) {
		LogManager.info(TAG, "onStart====" + mediaPlayer);
		playing = true;
		if (wakeLock != null) {
			wakeLock.acquire();
		}

		this.mediaPlayer = mediaPlayer;
		position = this.mediaPlayer.getCurrentPosition();
		duration = this.mediaPlayer.getDuration();
		synchronized (listeners) {
			for (PlaybackListener listener : listeners) {
				listener.onStart(position, duration);
			}
		}
		
		handler.postDelayed(updateTask, 100);
	}

	public void onStop() {
		LogManager.info(TAG, "onStop====");
		playing = false;
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		
		handler.removeCallbacks(updateTask);

		synchronized (listeners) {
			for (PlaybackListener listener : listeners) {
				listener.onStop();
			}
		}
		// Cleared only after the listeners run, so a listener that reads getAudioPath during
		// onStop still sees the finished file.
		audioPath = "";
	}
	
	/**
	 * Listeners get the same onStop as after a normal end, so they cannot tell a failure from a
	 * completion.
	 */
	public void onError() {
		LogManager.info(TAG, "onError====");
		playing = false;
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		
		handler.removeCallbacks(updateTask);

		synchronized (listeners) {
			for (PlaybackListener listener : listeners) {
				listener.onStop();
			}
		}
		audioPath = "";
	}

	public boolean isPlaying() {
		return this.playing;
	}

	public void addListener(PlaybackListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(PlaybackListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		LogManager.info(TAG, "setAudioPath: " + audioPath);
		this.audioPath = audioPath;
	}

	public void setWakeLock(PowerManager.WakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}
}
