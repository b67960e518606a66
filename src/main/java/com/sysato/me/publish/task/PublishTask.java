/*
 * Publishes a PublishInfo to the server, uploading its media first when it has any. run() checks
 * the publish type, postPublish chooses between uploading and posting, and postByType routes types
 * 2 and 5 to the blog call, 4 to the activity call and 3 to the vote path, which may upload option
 * images before sending. Each end point funnels into onPublishSuccess or onPublishError, which set
 * a status and notify the single callback. Server errors claimed by
 * NetworkErrorHelper.handleServerError end the chain without a callback.
 */
package com.sysato.me.publish.task;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.PublishApi;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.model.response.PublishCreateResponse;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class PublishTask implements Runnable {

    private static final String TAG = PublishTask.class.getSimpleName();
    private Context         context;
    private PublishCallback callback;
    private PublishInfo     info;
    /**
     * Passed unchanged to the activity create and update calls; the other publish types do not use
     * it.
     */
    private String          sourceId;

    public interface PublishCallback extends CompletionCallback {
        public void onError(int errorCode);

        public void onPublished(PublishInfo publishInfo);
    }

    public PublishTask(Context context, PublishInfo info, String sourceId, PublishCallback callback) {
        this.context = context;
        this.info = info;
        this.sourceId = sourceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Types 2 to 5 go on; any other type is rejected before any upload, with status 3 and the
        // fixed code 10000005.
        switch (info.getType()) {
            case 2:
            case 3:
            case 4:
            case 5:
                postPublish();
                break;
            default:
                LogManager.error(TAG, "Un-support: " + info.getType());
                onPublishError(10000005);
                break;
        }
    }

    private void postPublish() {
        LogManager.info(TAG, "Post publish: " + info.getUuid());
        // Example: a type-3 vote with media and vote type 1 takes two uploads in turn, uploadMedia
        // then uploadVoteOptions, before sendVote posts it.
        if (info.hasMedia()) {
            uploadMedia();
        } else {
            postByType();
        }
    }

    /**
     * Reached either directly or from the media upload's success callback; its default case
     * repeats the guard in run().
     */
    private void postByType() {
        switch (info.getType()) {
            case 2:
            case 5:
                postBlog();
                break;
            case 4:
                postActivity();
                break;
            case 3:
                postVote();
                break;
            default:
                LogManager.error(TAG, "Un-support: " + info.getType());
                onPublishError(10000005);
                break;
        }
    }

    private void uploadMedia() {
        LogManager.info(TAG, "Upload publish media: " + info.getUuid());

        // The PublishInfo itself is handed to the uploader as the upload request, and on success
        // postByType reads the same info object.
        MediaUploader.getInstance().uploadMedia(context, info, new UploadCallback() {
            @Override
            public void onUploadSuccess(UploadRequest request) {
                LogManager.info(TAG, "Upload publish media success: " + info.getUuid());
                postByType();
            }

            @Override
            public void onUploadFailed(UploadRequest request, int errorCode) {
                LogManager.info(TAG, "Upload publish media failed: " + info.getUuid() + " --- " + errorCode);
                onPublishError(errorCode);
            }
        });
    }

    private void postBlog() {
        LogManager.info(TAG, "Post blog: " + info.getUuid());

        PublishApi.createPublish(info,
                new Response.Listener<PublishCreateResponse>() {
                    @Override
                    public void onResponse(PublishCreateResponse publishCreateResponse) {
                        handleResponse(publishCreateResponse);
                    }

                    public void handleResponse(PublishCreateResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            // Success builds a fresh PublishInfo from the response data;
                            // onPublishSuccess marks that new object, while this task's info keeps
                            // its earlier status.
                            PublishTask.this.onPublishSuccess(new PublishInfo(response.getData()));
                        } else {
                            PublishTask.this.onPublishError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            PublishTask.this.onPublishError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    private void postActivity() {
        LogManager.info(TAG, "Post activity: " + info.getUuid());

        // Shared by both branches below, so create and update report their results the same way.
        Response.Listener<PublishCreateResponse> successListener = new Response.Listener<PublishCreateResponse>() {
            @Override
            public void onResponse(PublishCreateResponse activityPublishResponse) {
                handleResponse(activityPublishResponse);
            }

            public void handleResponse(PublishCreateResponse response) {
                if (response.getMeta().isSuccessed()) {
                    PublishTask.this.onPublishSuccess(new PublishInfo(response.getData()));
                } else {
                    PublishTask.this.onPublishError(response.getMeta().getCode());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                    PublishTask.this.onPublishError(NetworkErrorHelper.getErrorCode(volleyError));
                }
            }
        };

        // Status 5 selects the update call and any other status the create call; both send
        // sourceId.
        if (info.getStatus() == 5) {
            PublishApi.updateActivity(info, sourceId, successListener, errorListener);
        } else {
            PublishApi.createActivity(info, sourceId, successListener, errorListener);
        }
    }

    private void postVote() {
        // Vote type 1 needs its option images uploaded before the vote is created; other vote
        // types are sent directly.
        if (info.getVoteType() == 1) {
            uploadVoteOptions();
        } else {
            sendVote();
        }
    }

    private void sendVote() {
        LogManager.info(TAG, "Send vote: " + info.getUuid());

        PublishApi.createVote(info,
                new Response.Listener<PublishCreateResponse>() {
                    @Override
                    public void onResponse(PublishCreateResponse publishCreateResponse) {
                        handleResponse(publishCreateResponse);
                    }

                    public void handleResponse(PublishCreateResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            PublishTask.this.onPublishSuccess(new PublishInfo(response.getData()));
                        } else {
                            PublishTask.this.onPublishError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            PublishTask.this.onPublishError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    /**
     * Sets status 2 on the object given, which is the one built from the server response, then
     * hands it to onPublished.
     */
    private void onPublishSuccess(PublishInfo publishInfo) {
        publishInfo.setStatus(2);
        this.callback.onPublished(publishInfo);
    }

    /**
     * Marks this task's own info, the object passed to the constructor, with status 3 before
     * reporting the code.
     */
    private void onPublishError(int errorCode) {
        info.setStatus(3);
        this.callback.onError(errorCode);
    }

    private void uploadVoteOptions() {
        LogManager.info(TAG, "Upload image vote options: " + info.getUuid());

        UploadRequest uploadRequest = new VoteOptionsUpload(info);

        MediaUploader.getInstance().uploadMedia(context, uploadRequest, new UploadCallback() {
            @Override
            public void onUploadSuccess(UploadRequest request) {
                LogManager.info(TAG, "Upload image vote options success: " + info.getUuid());
                sendVote();
            }

            @Override
            public void onUploadFailed(UploadRequest request, int errorCode) {
                LogManager.info(TAG, "Upload image vote options failed: " + info.getUuid() + " --- " + errorCode);
                onPublishError(errorCode);
            }
        });
    }


    /**
     * Exposes one media file per vote option in option order. Example: three options give a
     * three-element list holding each option's getMedia_files() result.
     */
    private class VoteOptionsUpload extends UploadRequest {
        private PublishInfo info;

        public VoteOptionsUpload(PublishInfo info) {
            this.info = info;
        }

        @Override
        public List<WZMediaFile> getUploadFiles() {
            List<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
            for (WZVoteOption voteOption : this.info.getVoteOptions()) {
                mediaFiles.add(voteOption.getMedia_files());
            }

            return mediaFiles;
        }
    }
}
