/*
 * Runnable that uploads a request's local files in two network steps. It first asks the server for
 * one upload URL per file, then sends the files to those URLs through MediaFileTransfer. It works
 * on numbered clones, and after a 200 result it copies each clone's URL back to the original with
 * the same id before reporting success. Earlier failures reach the callback with the server or
 * network error code.
 */
package com.sysato.me.upload;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.MediaFileTransfer;
import com.sysato.me.model.response.GetUploadUrlResponse;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.util.FileUtils;

import java.util.ArrayList;

public class UploadTask implements Runnable {
    
    private Context context;
    
    private UploadRequest request;
    private ArrayList<WZMediaFile> uploadFiles;
    
    private UploadCallback callback;
    
    public UploadTask(Context context, UploadRequest request, UploadCallback callback) {
        this.context = context;
        
        this.request = request;
        // The list is built once, at construction, so files added to the request later are not
        // uploaded.
        this.uploadFiles = prepareFileList(request);
        
        this.callback = callback;
    }
    
    // Numbers every file so uploaded copies can be matched back to the originals
    private ArrayList<WZMediaFile> prepareFileList(UploadRequest request) {
        // A null request or file list gives null, which requestUploadUrls treats as nothing to
        // upload.
        if (request == null || request.getUploadFiles() == null) {
            return null;
        }
        
        ArrayList<WZMediaFile> uploadFiles = new ArrayList<WZMediaFile>();
        long index = 1l;
        for (WZMediaFile file : request.getUploadFiles()) {
            // Every file is numbered, including missing ones that are not cloned, so each id is
            // the file's position plus one. With A present, B missing and C present, the clones
            // are A as 1 and C as 3. A file that already has a URL is cloned too if its local file
            // exists.
            file.setId(index ++);
            if (FileUtils.isFileExists(file.getLocalUrl()) == true) {
                uploadFiles.add(file.clone());
            }
        }
        
        return uploadFiles;
    }
    
    private void requestUploadUrls() {
        // No files to send counts as success, and the server is not contacted.
        if (uploadFiles == null || uploadFiles.isEmpty()) {
            callback.onUploadSuccess(request);
            return;
        }
        
        MediaFileTransfer.requestUploadUrls(uploadFiles, 
                new Response.Listener() {
                    public void onResponse(Object response) {
                        GetUploadUrlResponse urlResponse = (GetUploadUrlResponse) response;
                        handleUploadUrls(urlResponse);
                    }
                    
                    public void handleUploadUrls(GetUploadUrlResponse response) {
                        // An unsuccessful meta or an empty URL list fails with the meta code.
                        if (response.getMeta().isSuccessed() && response.getData().size() > 0) {
                            uploadFilesToUrls(response.getData());
                        } else {
                            notifyFailure(response.getMeta().getCode());
                        }
                    };
                    
                }, 
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // A failure code reaches the callback only when the helper does not handle
                        // the error itself.
                        if (!NetworkErrorHelper.handleServerError(error, context))
                            notifyFailure(NetworkErrorHelper.getErrorCode(error));
                    }
                });
    }
    
    /**
     * URLs are paired with clones by position, so the server's list must follow the request order
     * and hold at least one entry per clone.
     */
    private void uploadFilesToUrls(ArrayList<GetUploadUrlResponse.UploadUrl> uploadUrls) {
        int index = 0;
        for (WZMediaFile file : uploadFiles) {
            file.setUrl(uploadUrls.get(index ++).getUrl());
        }
        
        MediaFileTransfer.uploadFiles(uploadFiles, 
                new Response.Listener() {
                    
                    @Override
                    public void onResponse(Object response) {
                        handleUploadResult((Integer) response);
                    }
                    
                    public void handleUploadResult(Integer resultCode) {
                        if (callback != null) {
                            // On 200, each original whose id matches a clone takes that clone's
                            // URL, and originals with no clone keep theirs. Any other result is
                            // passed on as the failure code.
                            if (resultCode == 200) {
                                for (WZMediaFile newFile : request.getUploadFiles()) {
                                    for (WZMediaFile uploadFile : uploadFiles) {
                                        if (newFile.getId() == uploadFile.getId()) {
                                            newFile.setUrl(uploadFile.getUrl());
                                            break;
                                        }
                                    }
                                }
                                callback.onUploadSuccess(request);
                            } else {
                                callback.onUploadFailed(request, resultCode);
                            }
                        }
                    }
                });
    }
    
    private void notifyFailure(int errorCode) {
        if (callback != null) {
            callback.onUploadFailed(request, errorCode);
        }
    }

    @Override
    public void run() {
        requestUploadUrls();
    }
    
}
