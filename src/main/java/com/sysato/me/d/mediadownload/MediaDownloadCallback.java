/*
 * Receives the outcome of one MediaDownloadTask for its media source.
 */
package com.sysato.me.d.mediadownload;

public interface MediaDownloadCallback {
    public void onDownloadSuccess(MediaFileSource mediaSource);
    public void onDownloadFailed(MediaFileSource mediaSource, int errorCode);
}
