/*
 * Plays one local audio file at a time through MediaPlayer and reports its lifecycle to a
 * PlaybackTracker. play releases any current player, after telling the old tracker to stop, then
 * checks the file, prepares it synchronously and starts it. The two listeners clean up when
 * playback ends or fails. The tracker field belongs to the latest play call, so those callbacks
 * notify that tracker.
 */
package com.sysato.me.audio;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {

	private MediaPlayer mediaPlayer;
	private PlaybackTracker tracker;

	public synchronized void play(String path, PlaybackTracker tracker) {
		// Releasing the previous player first makes a new request replace the old one rather than
		// overlap it, and the old tracker gets onStop before the new one is stored.
		if (mediaPlayer != null) {
			this.tracker.onStop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		this.tracker = tracker;

		File audioFile = new File(path);
		// Missing paths and directories fail at once, before any player is created.
		if (!audioFile.exists() || audioFile.isDirectory()) {
			tracker.onError();
			return;
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnCompletionListener(completionListener);
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			mediaPlayer = null;
			tracker.onError();
		} catch (SecurityException e) {
			e.printStackTrace();
			mediaPlayer = null;
			tracker.onError();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mediaPlayer = null;
			tracker.onError();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer = null;
			tracker.onError();
		}

		// Null here means a catch branch already reported an error, so start and the tracker
		// callbacks run only after a successful prepare.
		if (mediaPlayer != null) {
			mediaPlayer.start();
			tracker.setAudioPath(path);
			tracker.onStart(mediaPlayer);
		}
	}

	public synchronized void stop() {
		mediaPlayer.stop();
		tracker.onStop();
		mediaPlayer.release();
		mediaPlayer = null;
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			tracker.onStop();
			mp.reset();
			mp.release();
			// The identity check stops a late callback from an already replaced player from
			// clearing the newer one.
			if (mediaPlayer == mp) {
				mediaPlayer = null;
			}
		}
	};
	
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			tracker.onStop();
			mp.reset();
			mp.release();
			if (mediaPlayer == mp) {
				mediaPlayer = null;
			}
			return false;
		}
	};

}
