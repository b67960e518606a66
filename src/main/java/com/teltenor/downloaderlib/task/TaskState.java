package com.teltenor.downloaderlib.task;

import android.util.Log;

import com.teltenor.downloaderlib.Helper.DMDownloaderError;

public interface TaskState {

  /**
   * RawStateDefault means no pause or cancel has been requested.
   */
  enum RawState {
    RawStateDefault,
    RawStatePending,
    RawStateStarted,
    RawStateConnected,
    RawStateDownloading,
    RawStateCompleted,
    RawStatePaused,
    RawStateCancelled,
  }

  /**
   * Do process that connected with current state.
   * Every state should override this method to do its own job.
   * @return DMDownloaderError, return null if success, otherwise failed.
     */
  public DMDownloaderError process();

  abstract class BaseState implements TaskState {

    static final String TAG = BaseState.class.getName();

    StateListener listener;
    final RawState initialState;
    /**
     * Starts at RawStateDefault. Later values are requests read by process() loops and
     * nextState(), not the state's own identity.
     */
    RawState currentState;

    public BaseState(RawState initialState, StateListener listener) {
      this.initialState = initialState;
      this.listener = listener;
      this.currentState = RawState.RawStateDefault;

      Log.d(TAG, "Current state: " + this.initialState);
    }

    /**
     * A null successor ends DownloadTask.run().
     */
    public BaseState nextState() {
      return null;
    }

    public void requestPause() {
      this.currentState = RawState.RawStatePaused;
    }
  }

  interface StateListener {
    public void onCancel();
    public void onPause();
    public void onComplete();
    public void onProgress(long downloadedBytes);
  }

}
