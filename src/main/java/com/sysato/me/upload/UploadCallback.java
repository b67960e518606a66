/*
 * Receives the outcome of an upload request: success, or failure with an error code.
 */
package com.sysato.me.upload;

public interface UploadCallback {

    void onUploadSuccess(UploadRequest request);

    void onUploadFailed(UploadRequest request, int errorCode);

}
