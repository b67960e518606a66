/*
 * Callbacks for a recording's start, duration and volume updates, and its final result.
 */
package com.sysato.me.audio;

public interface RecordingListener {

	public void onStart();

	public void onDurationUpdate(long durationInMills);

	public void onVolumeChanged(int level);

	public void onFinished(boolean isSuccess, String audioPath);

}
