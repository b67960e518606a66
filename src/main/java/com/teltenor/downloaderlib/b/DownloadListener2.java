package com.teltenor.downloaderlib.b;

import com.teltenor.downloaderlib.Helper.DMDownloaderError;

/**
 * Receives task events from TaskManager. Each event fires once per file name stored for the task;
 * fName is null when the task has no names. onProgress instead gets the comma-joined name list.
 */
public interface DownloadListener2 {

    /**
     * Will be executed if a file exist notification.
     * @param taskID
     * @param fName
     * @param filePath
     * @param writtenBytes
     */
    void onFileExist(final String taskID, final String fName, final String filePath, final long writtenBytes);

    /**
     * will be executed if a file download completion.
     * @param taskID
     * @param fName
     * @param filePath
     * @param totalBytes
     */
    void onCompleted(final String taskID, final String fName, final String filePath, final long totalBytes);

    /**
     * Will be executed if a new file downloading.
     * @param taskID
     * @param fName
     */
    void onStart(final String taskID, final String fName);

    /**
     * Will be executed if a download progress.
     * @param taskID
     * @param fName
     * @param writtenBytes
     * @param contentLength
     */
    void onProgress(final String taskID, final String fName, final long writtenBytes, final long contentLength);

    /**
     * Will be executed if a file pending download.
     * @param taskID
     * @param fName
     */
    void onPending(final String taskID, final String fName);

    /**
     * Will be executed if a file connected to server.
     * @param taskID
     * @param fName
     * @param contentLength
     */
    void onConnected(final String taskID, final String fName, final long contentLength);

    /**
     * Will be executed if a file pause action.
     * @param taskID
     * @param fName
     * @param writtenBytes
     * @param totalBytes
     */
    void onPaused(final String taskID, final String fName, final long writtenBytes, final long totalBytes);

    /**
     * Will be executed if a file cancel action.
     * @param taskID
     * @param fName
     * @param writtenBytes
     * @param totalBytes
     */
    void onCancelled(final String taskID, final String fName, final long writtenBytes, final long totalBytes);

    /**
     * Will be executed if a file download has fail.
     * @param taskID
     * @param fName
     * @param err
     * @param writtenBytes
     * @param totalLength
     */
    void onError(final String taskID, final String fName, final DMDownloaderError err, final long writtenBytes, final long totalLength);

}
