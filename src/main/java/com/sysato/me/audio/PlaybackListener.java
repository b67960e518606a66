/*
 * Callbacks for playback start with position and total duration, progress, and stop.
 */
package com.sysato.me.audio;

public interface PlaybackListener {

	public void onStart(int currentPosition, int totalDuration);
	
	public void onProgress(int currentPosition);
	
	public void onStop();
	
}
