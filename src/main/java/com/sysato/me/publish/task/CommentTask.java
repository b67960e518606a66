/*
 * Runs one comment-related server operation per instance: sending a comment, loading a comment
 * list, loading the objects a user commented on or liked, deleting a comment, or sending a reply.
 * A static factory fills the shared context, numeric type, payload and callback fields. run() then
 * dispatches on the type to a worker that casts the payload and callback back to the types that
 * factory stored. Network work goes through CommentApi with Volley listeners, and a comment with
 * media is first passed to MediaUploader and posted only after the upload succeeds. Each outcome
 * ends in one success method or onError on the callback, except errors that
 * NetworkErrorHelper.handleServerError claims.
 */
package com.sysato.me.publish.task;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.CommentApi;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentCreateResponse;
import com.sysato.me.model.response.CommentListResponse;
import com.sysato.me.model.response.CommentObjectListResponse;
import com.sysato.me.model.response.LikeObjectListResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class CommentTask implements Runnable {

    private static final String TAG = CommentTask.class.getSimpleName();

    private Context     context;
    /**
     * Operation selector set only by the factories: 1 send, 2 comment list, 3 commented objects, 4
     * liked objects, 5 delete, 6 reply; run() does nothing for any other value.
     */
    private int         type;
    /**
     * Holds a different type per operation: a Comment for send and delete, a CommentListQuery for
     * the comment list, a user id String for the object and like lists, and a ReplyRequest for
     * replies; each worker casts it without checking.
     */
    private Object      payload;
    /**
     * Declared as the base interface but holds the subinterface its factory required, which the
     * workers cast back to; a task built with a mismatched callback would fail with a
     * ClassCastException when the result arrives.
     */
    private CommentCallback callback;

    /**
     * Base for all result callbacks here; onError receives the server's meta code, a code derived
     * from a Volley error by NetworkErrorHelper, or the uploader's code when a media upload fails.
     */
    public interface CommentCallback extends CompletionCallback {
        public void onError(int errorCode);
    }

    public interface CommentSentCallback extends CommentCallback {
        public void onCommentSent(Comment comment);
    }

    public interface CommentListCallback extends CommentCallback {
        public void onCommentListLoaded(CommentListResponse commentListResponse);
    }

    public interface CommentObjectListCallback extends CommentCallback {
        public void onObjectListLoaded(CommentObjectListResponse commentObjectListResponse);
    }

    public interface LikeListCallback extends CommentCallback {
        public void onLikeListLoaded(LikeObjectListResponse likeObjectListResponse);
    }

    public interface ReplyCallback extends CommentCallback {
        public void onSuccess();
    }

    public interface CommentActionCallback extends CommentCallback {
        public void onSuccess();
    }

    /**
     * Builds a type-5 task whose run() deletes the given comment; a 404 from the server is
     * reported through onSuccess, not onError.
     */
    public static CommentTask createDeleteComment(Context context, Comment comment, CommentActionCallback callback) {
        CommentTask commentTask = new CommentTask();
        commentTask.context = context;
        commentTask.type = 5;
        commentTask.payload = comment;
        commentTask.callback = callback;
        return commentTask;
    }

    /**
     * Builds a type-2 task that loads comments for activityId, passing the comment string to
     * CommentApi.getComments unchanged.
     */
    public static CommentTask createCommentList(Context context, long activityId, String comment, CommentListCallback callback) {
        CommentTask commentTask = new CommentTask();
        commentTask.context = context;
        commentTask.type = 2;
        commentTask.payload = new CommentListQuery(activityId, comment);
        commentTask.callback = callback;

        return commentTask;
    }

    public static CommentTask createCommentObjectList(Context context, String userId,
                                                      CommentObjectListCallback callback) {
        CommentTask commentTask = new CommentTask();
        commentTask.context = context;
        commentTask.type = 3;
        commentTask.payload = userId;
        commentTask.callback = callback;
        return commentTask;
    }

    public static CommentTask createLikeList(Context context, String userId,
                                             LikeListCallback callback) {
        CommentTask commentTask = new CommentTask();
        commentTask.context = context;
        commentTask.type = 4;
        commentTask.payload = userId;
        commentTask.callback = callback;
        return commentTask;
    }

    /**
     * Builds a type-1 task; the comment's media files, if any, are uploaded before the comment
     * itself is posted.
     */
    public static CommentTask createSendComment(Context context, Comment comment, CommentSentCallback callback) {
        CommentTask commentTask = new CommentTask();
        commentTask.context = context;
        commentTask.type = 1;
        commentTask.payload = comment;
        commentTask.callback = callback;
        return commentTask;
    }

    /**
     * Builds a type-6 task; isContinue is stored as the ReplyRequest's visible flag and passed
     * first to the API call.
     */
    public static CommentTask createReply(Context context, boolean isContinue, PublishInfo info,
                                          String reply, ReplyCallback callback) {
        CommentTask commentTask = new CommentTask();
        commentTask.context = context;
        commentTask.type = 6;
        commentTask.payload = new ReplyRequest(isContinue, info, reply);
        commentTask.callback = callback;
        return commentTask;
    }

    /**
     * Private so that instances only come from the factories, which keep type, payload and
     * callback consistent with each other.
     */
    private CommentTask() {
    }

    @Override
    public void run() {
        // With no default branch, a type outside 1 to 6 would make run() return without calling
        // the callback, but the factories set only these values.
        switch (type) {
            case 1:
                sendComment();
                break;
            case 2:
                loadCommentList();
                break;
            case 3:
                loadCommentObjectList();
                break;
            case 4:
                loadLikeList();
                break;
            case 5:
                deleteComment();
                break;
            case 6:
                replyComment();
                break;
        }
    }

    private void sendComment() {
        Comment comment = (Comment) payload;

        ArrayList<WZMediaFile> mediaFiles = comment.getMedia_files();

        // A null list and an empty list both take the direct path. Example: a comment with two
        // media files goes to uploadCommentMedia and is posted only after the upload succeeds; a
        // comment whose list is null is posted at once.
        if (null != mediaFiles && !mediaFiles.isEmpty()) {
            uploadCommentMedia();
        } else {
            postComment();
        }
    }

    private void deleteComment() {
        CommentApi.deleteComment((Comment) payload,
                new Response.Listener<SimpleResponse>() {
                    @Override
                    public void onResponse(SimpleResponse simpleResponse) {
                        handleResponse(simpleResponse);
                    }

                    // Example: meta unsuccessful with code 500 gives onError(500); unsuccessful
                    // with 404 gives onSuccess; successful meta gives onSuccess whatever the code.
                    public void handleResponse(SimpleResponse simpleResponse) {
                        // a 404 means the comment is already gone, which counts as deleted
                        if (!simpleResponse.getMeta().isSuccessed()
                                && simpleResponse.getMeta().getCode() != 404) {
                            ((CommentActionCallback) callback).onError(simpleResponse.getMeta().getCode());
                        } else {
                            ((CommentActionCallback) callback).onSuccess();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // When handleServerError returns true the helper keeps the error and
                        // neither onSuccess nor onError runs; otherwise a derived code of 404 is
                        // again treated as a completed delete, matching the response path.
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            int errorCode = NetworkErrorHelper.getErrorCode(volleyError);
                            if (errorCode == 404) {
                                ((CommentActionCallback) callback).onSuccess();
                            } else {
                                ((CommentActionCallback) callback).onError(errorCode);
                            }
                        }
                    }
                });
    }

    private void replyComment() {
        ReplyRequest request = (ReplyRequest) payload;

        // The reply is sent through CommentApi.updateLike with the flag, the PublishInfo id and
        // the reply text; a successful meta maps to onSuccess, anything else to onError with the
        // meta code.
        CommentApi.updateLike(request.visible, request.info.getId(), request.text,
                new Response.Listener<BaseResponse>() {
                    @Override
                    public void onResponse(BaseResponse baseResponse) {
                        handleResponse(baseResponse);
                    }

                    public void handleResponse(BaseResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            ((ReplyCallback) callback).onSuccess();
                        } else {
                            ((ReplyCallback) callback).onError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // As in every worker here, an error claimed by handleServerError produces
                        // no callback at all.
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            ((ReplyCallback) callback).onError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    /**
     * Loads the list for the query's activity id; the whole response is handed to
     * onCommentListLoaded only when its meta reports success.
     */
    private void loadCommentList() {
        CommentListQuery query = (CommentListQuery) payload;

        LogManager.info(TAG, "Get publish comment list: " + query.activityId);

        CommentApi.getComments(query.activityId, query.comment,
                new Response.Listener<CommentListResponse>() {
                    @Override
                    public void onResponse(CommentListResponse commentListResponse) {
                        handleResponse(commentListResponse);
                    }

                    public void handleResponse(CommentListResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            ((CommentListCallback) callback).onCommentListLoaded(response);
                        } else {
                            ((CommentListCallback) callback).onError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            ((CommentListCallback) callback).onError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    /**
     * Uses the user id string stored by createCommentObjectList; on success the whole response
     * goes to onObjectListLoaded.
     */
    private void loadCommentObjectList() {
        String userId = (String) payload;

        LogManager.info(TAG, "Get comment list: " + userId);

        CommentApi.getCommentedObjects(userId,
                new Response.Listener<CommentObjectListResponse>() {
                    @Override
                    public void onResponse(CommentObjectListResponse commentObjectListResponse) {
                        handleResponse(commentObjectListResponse);
                    }

                    public void handleResponse(CommentObjectListResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            ((CommentObjectListCallback) callback).onObjectListLoaded(response);
                        } else {
                            ((CommentObjectListCallback) callback).onError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            ((CommentObjectListCallback) callback).onError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    /**
     * Mirrors loadCommentObjectList but queries liked objects and reports through
     * LikeListCallback.
     */
    private void loadLikeList() {
        String userId = (String) payload;

        LogManager.info(TAG, "Get like list: " + userId);

        CommentApi.getLikedObjects(userId,
                new Response.Listener<LikeObjectListResponse>() {
                    @Override
                    public void onResponse(LikeObjectListResponse likeObjectListResponse) {
                        handleResponse(likeObjectListResponse);
                    }

                    public void handleResponse(LikeObjectListResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            ((LikeListCallback) callback).onLikeListLoaded(response);
                        } else {
                            ((LikeListCallback) callback).onError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            ((LikeListCallback) callback).onError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    /**
     * The upload runs through the shared MediaUploader instance, with CommentMediaUpload exposing
     * only the comment's media list. On success the same task continues with postComment, so the
     * Comment in payload is the one sent; on failure the uploader's error code goes straight to
     * onError and the comment is never posted.
     */
    private void uploadCommentMedia() {
        final Comment comment = (Comment) payload;
        LogManager.info(TAG, "Upload comment media: " + comment.getUuid());

        UploadRequest uploadRequest = new CommentMediaUpload(comment);
        MediaUploader.getInstance().uploadMedia(context, uploadRequest, new UploadCallback() {
            @Override
            public void onUploadSuccess(UploadRequest request) {
                LogManager.info(TAG, "Upload comment media success : " + comment.getUuid());
                postComment();
            }

            @Override
            public void onUploadFailed(UploadRequest request, int errorCode) {
                LogManager.info(TAG, "Upload comment media failed: " + comment.getUuid() + " --- " + errorCode);
                ((CommentSentCallback) callback).onError(errorCode);
            }
        });
    }

    private void postComment() {
        final Comment comment = (Comment) payload;
        LogManager.info(TAG, "Send comment: " + comment.getUuid());

        CommentApi.addComment(comment,
                new Response.Listener<CommentCreateResponse>() {
                    @Override
                    public void onResponse(CommentCreateResponse commentCreateResponse) {
                        handleResponse(commentCreateResponse);
                    }

                    public void handleResponse(CommentCreateResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            // The server's created comment gets the local comment's uuid copied
                            // onto it, so the caller receives the server object still carrying the
                            // uuid it sent with, the same value logged above.
                            Comment comnt = response.getData();
                            comnt.setUuid(comment.getUuid());
                            ((CommentSentCallback) callback).onCommentSent(comnt);
                        } else {
                            ((CommentSentCallback) callback).onError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                            ((CommentSentCallback) callback).onError(NetworkErrorHelper.getErrorCode(volleyError));
                        }
                    }
                });
    }

    /**
     * Payload for type 2, bundling both arguments of createCommentList because payload is a single
     * field.
     */
    private static class CommentListQuery {
        private long activityId;
        private String comment;

        public CommentListQuery(long activityId, String comment) {
            this.activityId = activityId;
            this.comment = comment;
        }
    }

    /**
     * Payload for type 6; visible carries the isContinue argument of createReply.
     */
    private static class ReplyRequest {
        private boolean visible;
        private PublishInfo info;
        private String text;

        public ReplyRequest(boolean visible, PublishInfo info, String text) {
            this.visible = visible;
            this.info = info;
            this.text = text;
        }
    }

    /**
     * Adapts a Comment to the UploadRequest that MediaUploader expects, reporting the comment's
     * media list as the files to upload.
     */
    private class CommentMediaUpload extends UploadRequest {
        private Comment comment;

        public CommentMediaUpload(Comment comment) {
            this.comment = comment;
        }

        @Override
        public List<WZMediaFile> getUploadFiles() {
            return comment.getMedia_files();
        }
    }
}
