/*
 * Downloads one URL to a file by stepping through a chain of states on the thread that calls
 * run(): pending, started (open the connection and read headers), connected (check the connection
 * and open the temporary output file), downloading (copy bytes), then completed, paused or
 * cancelled. run() asks the current state to process. On success it moves to whatever nextState()
 * returns, and stops once that is null. On an error it closes the state's streams, then either
 * retries from a fresh pending state or reports the error and stops. Every state shares one
 * TaskInfo and rewrites its resumeOffset, contentLength, url and fileName, so a retry resumes
 * where the last attempt ended. Progress, pause, cancel and completion travel from the states
 * through this class's StateListener methods to the TaskListener.
 */
package com.teltenor.downloaderlib.task;

import android.text.TextUtils;
import android.util.Log;

import com.teltenor.downloaderlib.Connection.ConnectionFactory;
import com.teltenor.downloaderlib.Connection.ConnectionHeaders;
import com.teltenor.downloaderlib.Connection.IDMNetworkConnection;
import com.teltenor.downloaderlib.FileValidator.DMDownloaderValidatorFactory;
import com.teltenor.downloaderlib.FileValidator.IDMDownloaderValidator;
import com.teltenor.downloaderlib.Helper.DMDownloaderError;
import com.teltenor.downloaderlib.Helper.FileUtils;
import com.teltenor.downloaderlib.Helper.NetworkUtils;
import com.teltenor.downloaderlib.output.OutputSink;
import com.teltenor.downloaderlib.output.OutputSinkFactory;
import com.teltenor.downloaderlib.task.TaskState.BaseState;
import com.teltenor.downloaderlib.task.TaskState.RawState;
import com.teltenor.downloaderlib.task.TaskState.StateListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;

/**
 * Acts as the StateListener of every state it creates, so state callbacks reach the TaskListener
 * through the on* methods below.
 */
public class DownloadTask implements StateListener, Runnable {

  private static final String TAG = DownloadTask.class.getName();
  private final TaskInfo taskInfo;
  /**
   * State that run() is processing. It is replaced after each successful step or by a new
   * PendingState on retry, and becomes null once a terminal state finishes.
   */
  private ActiveState currentState;
  private TaskListener listener;
  /**
   * Milliseconds to wait before the next retry. It grows by 5000 after each wait and goes back to
   * 5000 whenever ConnectedState is reached.
   */
  private int retryDelay = 5000;
  /**
   * Stays null when no TaskListener is given; then no validation runs and the validator retry
   * checks are skipped.
   */
  private DMDownloaderValidatorFactory validatorFactory;

  /**
   * Mutable record of one download, shared and updated by every state across retries.
   */
  public static class TaskInfo {

    public String taskId;
    String originalUrl;
    /**
     * URL actually fetched. A redirect may replace it, while originalUrl keeps the value last
     * passed to setUrl.
     */
    String url;
    /**
     * Byte position to resume from, 0 meaning the start. During copying it follows writtenBytes.
     */
    public long resumeOffset;
    public long writtenBytes;
    /**
     * Total file size in bytes, or 0 when unknown, as with a chunked response.
     */
    public long contentLength;
    public String directory;
    public String fileName;
    public boolean allowCellular;
    public String backupUrl;
    public boolean allowRetry = true;

    /**
     * Sets both the working URL and the one restored after a failed file validation.
     */
    public void setUrl(String url) {
      originalUrl = url;
      this.url = url;
    }
  }

  public DownloadTask(TaskInfo taskInfo, TaskListener listener) {
    this.taskInfo = taskInfo;
    this.listener = listener;
    // Building the PendingState already fires onPending, before any thread runs the task.
    this.currentState = new PendingState();
    // Must come after listener is assigned, because the validators are supplied by the listener.
    initValidators();
  }

  /**
   * Marks the current state as paused. The copy loop and nextState() check this, so a running copy
   * stops after its current chunk and the chain moves to PausedState.
   */
  public void pause() {
    this.currentState.requestPause();
  }

  /**
   * These callbacks forward state events to the TaskListener, tagging each with the task id.
   */
  @Override
  public void onProgress(long downloadedBytes) {
    if (listener != null) {
      listener.onDownloadedBytes(taskInfo.taskId, downloadedBytes);
    }
  }

  public TaskInfo getTaskInfo() {
    return taskInfo;
  }

  @Override
  public void onComplete() {
    if (this.listener != null) {
      listener.onCompleted(taskInfo.taskId, taskInfo.fileName);
    }
  }

  @Override
  public void onPause() {
    if (this.listener != null) {
      listener.onPaused(taskInfo.taskId);
    }
  }

  @Override
  public void onCancel() {
    if (this.listener != null) {
      listener.onCancelled(taskInfo.taskId);
    }
  }

  /**
   * Runs the whole download synchronously. PendingState does nothing in process(), so real work
   * starts in StartedState. The completed, paused and cancelled states keep BaseState.nextState(),
   * which returns null and ends the loop.
   */
  @Override
  public void run() {
    while (this.currentState != null) {
      DMDownloaderError error = this.currentState.process();
      if (error == null) {
        this.currentState = (ActiveState) this.currentState.nextState();
      } else {
        // Closes the failed state's streams before a retry, so the old connection and file are not
        // left open.
        this.currentState.closeStreams();
        if (!handleError(error)) {
          break;
        }
      }
    }
  }

  /** Error handling **/

  private boolean handleError(DMDownloaderError error) {
    // Gives up and reports onError in four cases: the delay is already past 20000, only cellular
    // is available and it is not allowed, the validators refuse a retry, or the error type is not
    // retryable. With no connection reached between errors, the waits are 5000, 10000, 15000 and
    // 20000 ms, and the fifth error is reported.
    if (retryDelay > 20000
        || (!NetworkUtils.isWifiConnected() && !taskInfo.allowCellular)
        || (validatorFactory != null && !validatorFactory.needRetry())
        || !this.isRetryable(error)
        ) {
      if (this.listener != null) {
        listener.onError(taskInfo.taskId, error);
      }
      return false;
    }

    Log.d(TAG, "... ... Retry ... ...");

    try {
      // The delay grows only when the sleep completes; an interrupted sleep retries at once with
      // the same delay.
      Thread.sleep(retryDelay);
      retryDelay += 5000;
    } catch (InterruptedException e) {}

    // Special case for reconnection
    if (error.mType == 1013
        || error.mType == 1003) {
      // After error 1013 or 1003 the resume point moves back 1024 bytes, floored at 0, so 3000
      // becomes 1976 and 500 becomes 0. Error 1004 means ranges are unsupported, so the download
      // restarts from 0.
      if (taskInfo.resumeOffset > 0) {
        long offset = taskInfo.resumeOffset - 1024;
        taskInfo.resumeOffset = offset >= 0 ? offset : 0;
      }
    } else if (error.mType == 1004) {
      taskInfo.resumeOffset = 0;
    }
    // The new PendingState fires onPending and leads into StartedState again.
    this.currentState = new PendingState();

    return true;
  }

  /**
   * Any type not in this list, such as 1005, 1012, 1014 or 1016, ends the task on its first
   * occurrence.
   */
  private boolean isRetryable(DMDownloaderError error) {
    return error.mType == 1013
        || error.mType == 1003
        || error.mType == 1004
        || error.mType == 1015
        || error.mType == 1017
        || error.mType == 1011
        ;
  }

  /** Validator initialization **/

  private void initValidators() {
    if (listener == null) {
      return;
    }

    // The listener fills this list in onValidatorsLoaded; an empty list still produces a factory.
    ArrayList<IDMDownloaderValidator> validators = new ArrayList<>();
    listener.onValidatorsLoaded(taskInfo.taskId, validators);
    this.validatorFactory = new DMDownloaderValidatorFactory();
    this.validatorFactory.addValidators(validators);
  }

  /** State definitions **/

  abstract static class ActiveState extends BaseState {

    /**
     * Owned by the state that opened them and handed to the next state through its constructor.
     */
    InputStream inputStream;
    OutputSink outputStream;
    IDMNetworkConnection connection;

    public ActiveState(RawState initialState, StateListener listener) {
      super(initialState, listener);
    }

    /**
     * Data is written under the target path plus a suffix and renamed in CompletedState. An empty
     * path yields null, which ConnectedState reports as error 1006.
     */
    String getTempPath(String filePath) {
      if (TextUtils.isEmpty(filePath)) {
        return null;
      }
      return filePath + ".dmdownloading";
    }

    void closeStreams() {
      closeInput();
      closeOutput();
    }

    /**
     * Clears the field only after a successful close, so a failing close leaves it set and returns
     * 1009. closeStreams ignores the results of both close methods.
     */
    DMDownloaderError closeInput() {
      if (inputStream != null) {
        try {
          inputStream.close();
          inputStream = null;
        } catch (IOException e) {
          e.printStackTrace();
          return new DMDownloaderError(1009, "Close input stream failed.");
        }
      }
      return null;
    }

    /**
     * Same pattern as closeInput, returning 1010 when the close fails.
     */
    DMDownloaderError closeOutput() {
      if (outputStream != null) {
        try {
          outputStream.close();
          outputStream = null;
        } catch (IOException e) {
          e.printStackTrace();
          return new DMDownloaderError(1010, "Close output stream failed");
        }
      }
      return null;
    }
  }

  /**
   * First state of every attempt; it does no work and only chooses the next state.
   */
  private class PendingState extends ActiveState {

    public PendingState() {
      super(RawState.RawStatePending, DownloadTask.this);
      if (DownloadTask.this.listener != null) {
        DownloadTask.this.listener.onPending(taskInfo.taskId);
      }
    }

    @Override
    public DMDownloaderError process() {
      return null;
    }

    @Override
    public ActiveState nextState() {
      ActiveState state;
      // Inside the state classes, currentState is the inherited BaseState field of type RawState,
      // not the outer DownloadTask field. It leaves RawStateDefault only through requestPause or a
      // state's own marker.
      if (currentState == RawState.RawStateCancelled) {
        state = new CancelledState();
      }
      else if (currentState == RawState.RawStatePaused) {
        state = new PausedState();
      }
      else {
        state = new StartedState();
      }

      return state;
    }
  }

  private class StartedState extends ActiveState {

    StartedState() {
      super(RawState.RawStateStarted, DownloadTask.this);
    }

    @Override
    public DMDownloaderError process() {
      if (DownloadTask.this.listener != null) {
        DownloadTask.this.listener.onStarted(taskInfo.taskId);
      }

      // Checked on every attempt. Losing Wi-Fi without cellular permission gives 1005, which is
      // not retried.
      if (!NetworkUtils.isWifiConnected() && !taskInfo.allowCellular) {
        return new DMDownloaderError(1005, "Not allow downloading through cell data.");
      }

      connection = ConnectionFactory.openConnection(taskInfo.url);

      if (connection == null) {
        Log.d(TAG, "Task " + taskInfo.taskId + ": open connection failed.");
        return new DMDownloaderError(1003, "Open network connection failed.");
      }

      // A saved offset at or past a known total length is discarded. For example, offset 1000 with
      // length 1000 sends bytes=0- below.
      long offset = taskInfo.resumeOffset;
      if (offset > 0) {
        long length = taskInfo.contentLength;
        if (length > 0 && offset >= length) {
          taskInfo.resumeOffset = 0;
          offset = taskInfo.resumeOffset;
        }
        String ranges = "bytes=" + taskInfo.resumeOffset + "-";
        connection.addHeader("Range", ranges);
      }

      try {
        connection.execute();
        // The file name may change here from the response headers, before the length is examined.
        updateFileName();

        long contentLength = ConnectionHeaders.getContentLength(connection);
        // The code treats -1 as a redirect, -2 as a chunked body and a positive value as a byte
        // count. For a redirect it stores the new location and returns retryable 1017, so the next
        // attempt fetches that location.
        if( contentLength == -1) {
          String url = ConnectionHeaders.getRedirectLocation(connection).trim();
          if (!TextUtils.isEmpty(url) && !url.equals(taskInfo.url)) {
            taskInfo.url = ConnectionHeaders.getRedirectLocation(connection);
          }
          Log.d(TAG, "Task " + taskInfo.taskId + ": Needs redirection.");
          return new DMDownloaderError(1017, "Needs redirection.");
        } else if( contentLength == -2 ) {
          Log.d(TAG, "Task " + taskInfo.taskId + ": Download with chunked.");
          taskInfo.contentLength = 0;
        } else if( contentLength > 0) {
          // A ranged response reports only the remaining bytes, so the total is that count plus
          // resumeOffset: 600 left at offset 400 gives 1000. If a total from an earlier attempt
          // differs, the offset is dropped and 1011 forces a restart.
          long len = taskInfo.contentLength;
          taskInfo.contentLength = contentLength + taskInfo.resumeOffset;
          if (len != taskInfo.contentLength && len > 0) {
            // Total length changed since the last attempt, restart from the beginning
            taskInfo.resumeOffset = 0;
            return new DMDownloaderError(1011, "Get file length failed.");
          }
        } else {
          return new DMDownloaderError(1011, "Get file length failed.");
        }

        // Checks space for the whole file, or for 0 bytes when the length is unknown.
        if (!FileUtils.hasEnoughSpace(taskInfo.directory, taskInfo.contentLength)) {
          return new DMDownloaderError(1014, "No space left in device.");
        }

        // Uses the local offset, which is 0 after the reset above, so a restart from the beginning
        // never needs range support.
        if (offset > 0 && !ConnectionHeaders.supportsRanges(connection)) {
          Log.d(TAG, "Task " + taskInfo.taskId + ": Connection not support range.");
          return new DMDownloaderError(1004, "The target url not support range parameter.");
        }
      } catch (IOException e) {
        e.printStackTrace();
        return new DMDownloaderError(1003, "Open network connection failed.");
      }

      return null;
    }

    /**
     * A Content-Disposition name from the server wins. Otherwise a name is taken from the URL, but
     * only if the current name parses to empty.
     */
    private void updateFileName() {
      String oldName = taskInfo.fileName;
      String serverName = ConnectionHeaders.getContentDispositionFileName(connection);
      if (!TextUtils.isEmpty(serverName)) {
        serverName = FileUtils.parseFileName(serverName);
        taskInfo.fileName = FileUtils.pickFileName(taskInfo.taskId, serverName);
      }
      else if (TextUtils.isEmpty(FileUtils.parseFileName(oldName))) {
        // Use url if file name is not specified.
        String urlName = FileUtils.parseFileName(taskInfo.url);
        taskInfo.fileName = FileUtils.pickFileName(oldName, urlName);
      }
    }

    @Override
    public ActiveState nextState() {
      ActiveState state;
      // The open connection is passed on so ConnectedState reads from the same response.
      if (currentState == RawState.RawStateCancelled) {
        state = new CancelledState();
      }
      else if (currentState == RawState.RawStatePaused) {
        state = new PausedState();
      }
      else {
        state = new ConnectedState(connection);
      }

      return state;
    }
  }

  private class ConnectedState extends ActiveState {

    ConnectedState(IDMNetworkConnection connection) {
      super(RawState.RawStateConnected, DownloadTask.this);
      this.connection = connection;
    }

    @Override
    public DMDownloaderError process() {
      if (DownloadTask.this.listener != null) {
        DownloadTask.this.listener.onConnected(taskInfo.taskId, taskInfo.contentLength, taskInfo.fileName);
      }

      // Reset the retry delay once connected
      retryDelay = 5000;

      // A failed connection check always fires onInvalid, but it aborts with 1015 only when
      // retries are off or the validators ask for a connection retry. Otherwise the download goes
      // on.
      if (validatorFactory != null && !validatorFactory.validateConnection(connection)) {
        if (DownloadTask.this.listener != null) {
          DownloadTask.this.listener.onInvalid(taskInfo.taskId);
        }
        if (!taskInfo.allowRetry || validatorFactory.needConnectionRetry()) {
          return new DMDownloaderError(1015, "Downloading file is invalid.");
        }
      }

      String filePath = FileUtils.joinPath(taskInfo.directory, taskInfo.fileName);
      filePath = getTempPath(filePath);

      Log.d(TAG, "Task " + taskInfo.taskId + ": Try to write file [" + filePath + "]");
      if (TextUtils.isEmpty(filePath)) {
        Log.d(TAG, "Task " + taskInfo.taskId + ": Target file path is invalid.");
        return new DMDownloaderError(1006, "The target file path is invalid.");
      }

      long fileLength = taskInfo.contentLength;
      long resumePoint = taskInfo.resumeOffset;
      try {
        File targetFile = new File(filePath);
        // An existing temp file is kept unless it is longer than a known length, in which case it
        // is deleted and recreated. bExist records whether the file is usable.
        boolean bExist = true;
        if (!targetFile.exists()) {
          Log.d(TAG, "Task " + taskInfo.taskId + ": Create new output file.");
          bExist = targetFile.createNewFile();
        }
        else if (targetFile.length() > fileLength && fileLength > 0) {
          Log.d(TAG, "Task " + taskInfo.taskId + ": Delete the invalid exist file.");
          bExist = targetFile.delete();
          if (bExist) {
            Log.d(TAG, "Task " + taskInfo.taskId + ": Create new output file.");
            bExist = targetFile.createNewFile();
          }
        }
        if (!bExist) {
          return new DMDownloaderError(1008, "Access target file failed.");
        }

        outputStream = OutputSinkFactory.create(targetFile);
        // The partial file is reused only if it holds at least resumePoint bytes and, when the
        // length is known, no more than that length. With resumePoint 500, length 1000 and 800
        // bytes on disk it seeks to 500; with 300 bytes on disk it forces a restart.
        if (resumePoint > 0) {
          if ((targetFile.length() >= resumePoint && targetFile.length() <= fileLength && fileLength > 0)
              || (fileLength <= 0 && targetFile.length() >= resumePoint)) {
            Log.d(TAG, "Task " + taskInfo.taskId + ": Seek output file.");
            outputStream.seek(resumePoint);
          }
          else {
            Log.d(TAG, "Task " + taskInfo.taskId + ": The target output file is invalid, need download from file start again.");
            // RawStateDownloading serves here only as a marker. nextState() turns it into a
            // restart from offset 0 in a new StartedState.
            currentState = RawState.RawStateDownloading;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        return new DMDownloaderError(1008, "Access target file failed.");
      } catch (IllegalAccessException e) {
        e.printStackTrace();
        Log.d(TAG, "Task " + taskInfo.taskId + ": The target output file is invalid, need download from file start again.");
        currentState = RawState.RawStateDownloading;
      }

      return null;
    }

    @Override
    public ActiveState nextState() {
      ActiveState state;
      if (currentState == RawState.RawStateCancelled) {
        state = new CancelledState();
      }
      else if (currentState == RawState.RawStatePaused) {
        state = new PausedState();
      } else if (currentState == RawState.RawStateDownloading) {
        taskInfo.resumeOffset = 0;
        state = new StartedState();
      }
      else {
        state = new DownloadingState(connection, outputStream);
      }

      return state;
    }
  }

  private class DownloadingState extends ActiveState {

    DownloadingState(IDMNetworkConnection connection, OutputSink outputStream) {
      super(RawState.RawStateDownloading, DownloadTask.this);
      this.connection = connection;
      this.outputStream = outputStream;
    }

    @Override
    public DMDownloaderError process() {
      // Counting starts at the offset, so progress reports the position in the whole file, not
      // just this attempt's bytes.
      taskInfo.writtenBytes = taskInfo.resumeOffset;
      // Remains the result unless the copy ends normally or a socket or no-space error replaces
      // it, so other IOExceptions report 1001.
      DMDownloaderError error = new DMDownloaderError(1001, "Download failed with unknown error.");
      if (connection == null || outputStream == null) {
        Log.d(TAG, "Task " + taskInfo.taskId + ": File stream exception.");
        return error;
      }

      try {
        inputStream = connection.getInputStream();
        byte[] buffer = new byte[1024];
        int readBytes = 0;

        // Copies up to 1024 bytes per read and advances resumeOffset after each write. A retry
        // after a dropped connection therefore resumes from the last written byte, less the
        // 1024-byte step back in handleError.
        do {
          readBytes = inputStream.read(buffer, 0, 1024);
          if (readBytes <= 0) {
            break;
          }

          outputStream.write(buffer, 0, readBytes);
          taskInfo.writtenBytes += readBytes;
          taskInfo.resumeOffset = taskInfo.writtenBytes;

          // listener here is the inherited StateListener, which is the enclosing task, and it
          // forwards to the TaskListener.
          if (listener != null) {
            listener.onProgress(taskInfo.writtenBytes);
          }

        } while (currentState == RawState.RawStateDefault);

        // The loop also ends when a pause moves currentState off RawStateDefault; the output is
        // flushed either way.
        outputStream.flush();

        // The length is taken from the bytes written only at end of stream, which also fills in
        // the total for chunked downloads. After a pause the stored length is kept.
        if (readBytes <= 0) {
          taskInfo.contentLength = taskInfo.writtenBytes;
        }

        error = null;

      } catch (SocketException e) {
        error = new DMDownloaderError(1013, "Connection disconnected unexpected.");

      } catch (IOException e) {
        String msg = e.getMessage();
        // A full disk is recognised only from the exception message text.
        if (!TextUtils.isEmpty(msg) && msg.contains(" ENOSPC ")) {
          Log.e(TAG, "No space for downloading.");
          error = new DMDownloaderError(1014, "No space left in device.");
        }

      } finally {
        // Closing in finally means the next state, paused or completed, starts with no stream
        // open.
        closeInput();
        closeOutput();
      }

      return error;
    }

    @Override
    public ActiveState nextState() {
      ActiveState state;
      if (currentState == RawState.RawStateCancelled) {
        state = new CancelledState();
      }
      else if (currentState == RawState.RawStatePaused) {
        state = new PausedState();
      }
      else {
        state = new CompletedState();
      }

      return state;
    }
  }

  private class CompletedState extends ActiveState {

    CompletedState() {
      super(RawState.RawStateCompleted, DownloadTask.this);
    }

    @Override
    public DMDownloaderError process() {
      String filePath = FileUtils.joinPath(taskInfo.directory, taskInfo.fileName);
      String tempPath = getTempPath(filePath);

      DMDownloaderError error = null;
      // The temp file is renamed to the final path, or to a unique variant if that path already
      // exists. If the temp file is absent, the plain path is validated instead.
      File oldFile = new File(tempPath);
      if (oldFile.exists()) {
        File newFile = new File(filePath);
        if (newFile.exists()) {
          filePath = FileUtils.makeUniquePath(filePath);
          newFile = new File(filePath);
        }
        boolean result = oldFile.renameTo(newFile);

        // Runs whether or not the rename worked. A failed rename then ends with 1012, which is not
        // retried.
        FileUtils.handleSavedFile(newFile);

        Log.d(TAG, "Task " + taskInfo.taskId + ": Save file [" + filePath + "]");
        if (!result) {
          Log.d(TAG, "Task " + taskInfo.taskId + ": Save file failed");
          error = new DMDownloaderError(1012, "Save file failed.");
          return error;
        }
      }

      closeStreams();

      // A failed file check always fires onInvalid. The file is removed and an error returned only
      // when retries are off or the validators ask for a file retry.
      if (validatorFactory != null && !validatorFactory.validateFile(filePath)) {
        if (DownloadTask.this.listener != null) {
          DownloadTask.this.listener.onInvalid(taskInfo.taskId);
        }

        // Remove the invalid file and try to download again
        if (!taskInfo.allowRetry || validatorFactory.needFileRetry()) {
          FileUtils.deleteFile(filePath);
          // A backup URL that resolves to something other than the current URL is reported as 1016
          // and passed to onDnsHijack, then the task stops because 1016 is not retryable. Without
          // one, the URL reverts to originalUrl and 1015 triggers a retry.
          String url = resolveBackupUrl();
          if (!TextUtils.isEmpty(url)) {
            error = new DMDownloaderError(1016, "DNS hijacking occurs.");
            if (DownloadTask.this.listener != null) {
              DownloadTask.this.listener.onDnsHijack(taskInfo.taskId, url);
            }
          }
          else {
            error = new DMDownloaderError(1015, "Downloading file is invalid.");
            taskInfo.url = taskInfo.originalUrl;
          }
          return error;
        }
      }

      // listener is the inherited StateListener set to the enclosing task, so this branch runs for
      // every state this class builds.
      if (listener != null) {
        // The saved file may have been given a different name
        taskInfo.fileName = FileUtils.getFileName(filePath);
        listener.onComplete();
      }

      return null;
    }

    /**
     * Opens the backup URL once and prefers its redirect location when one is present. It returns
     * the result only if it differs from the current URL; a failed open or IOException returns
     * null.
     */
    private String resolveBackupUrl() {
      String forwardUrl = null;
      String backupUrl = taskInfo.backupUrl;
      if (!TextUtils.isEmpty(backupUrl)) {
        IDMNetworkConnection connection = ConnectionFactory.openConnection(backupUrl);
        if (connection == null) {
          Log.d(TAG, "Open backup url failed.");
        }
        else {
          try {
            connection.execute();
            String redirectUrl = ConnectionHeaders.getRedirectLocation(connection);
            backupUrl = !TextUtils.isEmpty(redirectUrl) ? redirectUrl : backupUrl;
            backupUrl = backupUrl.trim();

            if (!backupUrl.equals(taskInfo.url.trim())) {
              forwardUrl = backupUrl;
            }
          } catch (IOException e) {}
        }
      }

      return forwardUrl;
    }
  }

  private class CancelledState extends ActiveState {

    CancelledState() {
      super(RawState.RawStateCancelled, DownloadTask.this);
    }

    @Override
    public DMDownloaderError process() {
      // Terminal state: it releases streams and notifies through the task's onCancel. It keeps
      // BaseState.nextState(), so run() ends afterwards.
      Log.d(TAG, "Task " + taskInfo.taskId + ": Cancelled download file [" + taskInfo.url + "]");
      closeStreams();

      if (listener != null) {
        listener.onCancel();
      }

      return null;
    }
  }

  private class PausedState extends ActiveState {

    PausedState() {
      super(RawState.RawStatePaused, DownloadTask.this);
    }

    @Override
    public DMDownloaderError process() {
      // Terminal for this run: run() ends after this, leaving resumeOffset at the last written
      // byte for a later run.
      Log.d(TAG, "Task " + taskInfo.taskId + ": Paused download file [" + taskInfo.url + "]");
      closeStreams();

      if (listener != null) {
        listener.onPause();
      }

      return null;
    }
  }

  /**
   * Callbacks arrive on the thread running run(), except onValidatorsLoaded and the first
   * onPending, which come from the constructor.
   */
  public interface TaskListener {
    public void onError(String taskId, DMDownloaderError error);
    public void onCompleted(String taskId, String fileName);
    public void onConnected(String taskId, long length, String fileName);
    public void onDownloadedBytes(String taskId, long downloadedBytes);
    public void onCancelled(String taskId);
    public void onPaused(String taskId);
    public void onInvalid(String taskId);
    public void onPending(String taskId);
    public void onStarted(String taskId);
    public void onDnsHijack(String taskId, String forwardUrl);
    public void onValidatorsLoaded(String taskId, ArrayList<IDMDownloaderValidator> validators);
  }
}
