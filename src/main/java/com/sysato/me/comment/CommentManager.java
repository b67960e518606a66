/*
 * Keeps a per-publish cache of comments and dispatches comment, like and history requests as
 * CommentTask jobs on the inherited handler. Each outcome is reported to listeners through numeric
 * event codes, with a Bundle or the affected object. A single instance, created lazily by
 * getInstance, is tied to the account user id at creation and also counts likes and comments
 * pushed through PushReceiver. Cached threads in commentThreads are created on first load or first
 * send, filled by fetchComments, and updated when a send or delete succeeds. loadPublishComments,
 * loadCommentHistory and loadLikeHistory pass raw responses through without touching the cache.
 */
package com.sysato.me.comment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.worker.DeviceIdHelper;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;
import com.sysato.me.d.mediadownload.MediaDownloadCallback;
import com.sysato.me.d.mediadownload.MediaDownloader;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.publish.task.CommentTask;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentListResponse;
import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.response.CommentObjectListResponse;
import com.sysato.me.model.response.LikeObject;
import com.sysato.me.model.response.LikeObjectListResponse;
import com.sysato.me.model.response.UserProfile;
import com.sysato.me.model.vo.CommentList;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.receiver.CommentLikeListener;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommentManager extends MessageDispatcher implements CommentLikeListener {

    private static final String LOG_TAG = CommentManager.class.getSimpleName();

    /**
     * Shared instance; getInstance builds it, and resetInstance drops it so the next call builds a
     * fresh one for the then-current user id.
     */
    private static CommentManager instance = null;

    /**
     * User whose account data fills in the author of each sent comment.
     */
    private long userId;

    /**
     * Counters raised by pushed likes and comments; each setter also fires its own empty event so
     * listeners can refresh.
     */
    private int likeCount = 0;
    private int commentCount = 0;

    /**
     * Cached comment threads keyed by publish id, kept in insertion order.
     */
    private Map<Long, CommentThread> commentThreads;

    public CommentManager(long userId) {
        // Registers this instance as the push evaluation listener, so onLike and onComment are fed
        // from push messages.
        PushReceiver.setEvaluationListener(this);
        this.userId = userId;
        this.commentThreads = new LinkedHashMap<>();
    }

    /**
     * Synchronized so that concurrent first calls create and start only one instance; start
     * receives the application context that later tasks use.
     */
    public static synchronized CommentManager getInstance() {
        if (instance == null) {
            instance = new CommentManager(AccountManager.getInstance().getUserId());

            WooApplication application = WooApplication.getInstance();
            Context context = application.getApplicationContext();
            instance.start(context);
        }

        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
        notifyEmpty(600016);
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
        notifyEmpty(600015);
    }

    public Comment sendTextComment(String text, PublishInfo publishInfo, Comment parent) {
        Comment comment = Comment.createTextComment(text);
        return sendComment(comment, publishInfo, parent);
    }

    public Comment sendAudioComment(String voicePath, PublishInfo publishInfo, Comment parent) {
        Comment comment = Comment.createAudioComment(voicePath);
        return sendComment(comment, publishInfo, parent);
    }

    /**
     * Fills in the author, the target publish id, object type 0 and the given parent, then starts
     * the send. The returned comment is the same object, and the send path updates its status.
     */
    public Comment sendComment(Comment comment, PublishInfo publishInfo, Comment parent) {

        comment.setAuthor(buildAuthor());

        comment.setObject_id(publishInfo.getId());
        comment.setObject_type(0);
        comment.setParent(parent);

        submitComment(comment);

        return comment;
    }

    /**
     * Returns 0 when no thread is cached for the publish id. Otherwise it returns the count last
     * set from the server, as adjusted by sends and deletes.
     */
    public int getThreadCommentCount(long publishId) {

        int commentCount = 0;

        CommentThread commentThread = commentThreads.get(publishId);
        if (commentThread != null) {
            commentCount = commentThread.commentCount;
        }

        return commentCount;
    }

    /**
     * Reads only the cache and never starts a request: null when the thread is missing or empty,
     * else CommentList's slice for afterId and limit.
     */
    public List<Comment> getComments(long publishId, Long afterId, int limit) {

        CommentThread thread = commentThreads.get(publishId);
        List<Comment> threadComments = null;

        if (thread != null && !thread.comments.isEmpty()) {
            threadComments = thread.comments.getComments(afterId, limit);
        }

        return threadComments;
    }

    /**
     * A null afterId asks whether anything is cached at all. With an afterId, more exists if the
     * cache has comments after it or the last server response left a non-empty next-page token.
     * For example, cached ids ending at afterId with a next page of "" give false.
     */
    public boolean hasMoreComments(long publishId, Long afterId) {
        boolean hasMore = false;

        CommentThread thread = commentThreads.get(publishId);
        if (thread != null) {
            if (afterId == null) {
                hasMore = !thread.comments.isEmpty();
            } else {
                hasMore = thread.comments.hasCommentAfter(afterId);
                if (!hasMore) {
                    hasMore = !TextUtils.isEmpty(thread.comments.getNextPage());
                }
            }
        }

        return hasMore;
    }

    /**
     * Returns true when a request is already running or one was started, and false when the cache
     * is non-empty and the server has no next page. A missing thread is created first. A refresh
     * or an empty cache fetches from the first page (token null); otherwise the stored next-page
     * token is used.
     */
    public boolean loadComments(final long publishId, boolean refresh) {

        CommentThread thread = commentThreads.get(publishId);
        if (thread == null) {
            thread = createThread(publishId);
        } else if (thread != null && thread.loading) {
            return true;
        }

        if (refresh || thread.comments.isEmpty()) {
            fetchComments(thread, null);
            return true;
        } else {
            if (!TextUtils.isEmpty(thread.comments.getNextPage())) {
                fetchComments(thread, thread.comments.getNextPage());
                return true;
            } else {
                LogManager.verbose(LOG_TAG, "No more can load");
                return false;
            }
        }
    }

    /**
     * Creates and registers a thread for the publish id. Callers check for an existing one first,
     * since put would replace it and drop its cache.
     */
    private CommentThread createThread(long publishId) {
        CommentThread thread = new CommentThread(publishId);
        commentThreads.put(publishId, thread);
        commentThreads.size();

        return thread;
    }

    /**
     * Marks the thread as loading so loadComments ignores repeat calls until a callback clears the
     * flag; both onError and onCommentListLoaded reset it.
     */
    private void fetchComments(final CommentThread thread, final String pageToken) {
        thread.loading = true;

        CommentTask.CommentListCallback callback = new CommentTask.CommentListCallback() {
            @Override
            public void onComplete() {
                // onComplete reaches the error path with code 10000001, so listeners get event
                // 600004 as for any failure.
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(LOG_TAG, "Get publish comments failed: " + errorCode);
                thread.loading = false;

                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putLong("publish_id", thread.publishId);
                notifyListeners(600004, data);
            }

            @Override
            public void onCommentListLoaded(final CommentListResponse response) {
                thread.loading = false;
                // Cache changes run as a Runnable posted to the same handler that runs the tasks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null pageToken means a first-page load: the list is reset and the
                        // total count replaced before appending, so a refresh shows only fresh
                        // comments. Later pages only append and update the next-page token.
                        if (pageToken == null) {
                            thread.comments.reset();
                            thread.commentCount = response.getCount();
                        }

                        if (response != null) {
                            if (response.getData() != null) {
                                thread.comments.appendComments(response.getData());
                            }

                            if (response.getPage() != null) {
                                thread.comments.setNextPage(response.getPage().getNext());
                            }
                        }

                        Bundle data = new Bundle();
                        // comments_refresh tells listeners whether to replace or extend their
                        // view, and publish_id tells them which publish.
                        data.putBoolean("comments_refresh", pageToken == null);
                        data.putLong("publish_id", thread.publishId);
                        notifyListeners(600003, data);
                    }
                });
            }
        };

        CommentTask task = CommentTask.createCommentList(context, thread.publishId, pageToken, callback);
        handler.post(task);
    }

    /**
     * Only after the server reports success does this remove the comment from its publish thread
     * and lower that thread's count, then send event 600011 with the comment. A failure sends
     * 600012 with the error code and the comment.
     */
    public void deleteComment(final Comment comment) {

        CommentTask.CommentActionCallback callback = new CommentTask.CommentActionCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putSerializable("comment_info", comment);
                notifyListeners(600012, data);
            }

            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The thread is looked up by the comment's object id; when none is cached,
                        // only the event is sent.
                        CommentThread thread = commentThreads.get(comment.getObject_id());
                        if (thread != null) {
                            thread.comments.remove(comment.getId());
                            thread.commentCount--;
                        }

                        notifyListeners(600011, comment);
                    }
                });

            }
        };

        CommentTask task = CommentTask.createDeleteComment(context, comment, callback);
        handler.post(task);
    }

    /**
     * Applies the like or unlike to publishInfo only after success: the liked flag is set and the
     * count moves by one. For example, 5 likes become 6 with like true, or 4 with like false. A
     * failure leaves publishInfo unchanged and sends event 600014.
     */
    public void likePublish(final boolean like, final PublishInfo publishInfo) {

        CommentTask.ReplyCallback callback = new CommentTask.ReplyCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putSerializable("publish_info", publishInfo);
                notifyListeners(600014, data);
            }

            @Override
            public void onSuccess() {
                publishInfo.setLiked(like);
                publishInfo.setLikeCount(publishInfo.getLikeCount() + (like ? 1 : -1));

                notifyListeners(600013, publishInfo);
            }
        };

        CommentTask task = CommentTask.createReply(context, like, publishInfo, DeviceIdHelper.getDeviceId(context), callback);
        handler.post(task);
    }

    /**
     * Unlike loadComments, this bypasses the cache and the loading flag; the raw response goes to
     * listeners under "comments_respones" with event 600003.
     */
    public void loadPublishComments(final long publishId, final String pageToken) {

        CommentTask.CommentListCallback callback = new CommentTask.CommentListCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(LOG_TAG, "Get publish comments failed: " + errorCode);

                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putLong("publish_id", publishId);
                notifyListeners(600004, data);
            }

            @Override
            public void onCommentListLoaded(CommentListResponse response) {
                LogManager.info(LOG_TAG, "Get publish comments success: " + publishId);

                Bundle data = new Bundle();
                data.putSerializable("comments_respones", response);
                data.putLong("publish_id", publishId);
                data.putBoolean("comments_refresh", pageToken == null);
                notifyListeners(600003, data);
            }
        };

        CommentTask task = CommentTask.createCommentList(context, publishId, pageToken, callback);
        handler.post(task);
    }

    /**
     * Requires a first media file with a non-empty URL; otherwise it sends event 600006 with error
     * 10000008 and stops. The download covers the comment's media list through CommentMediaSource.
     * Success sends event 600005 with the comment, and no send request is started here.
     */
    public void uploadAndSendComment(final Comment comment) {

        if (comment.getMedia_files() == null
                || comment.getMedia_files().isEmpty()
                || TextUtils.isEmpty(comment.getMedia_files().get(0).getUrl())) {

            Bundle data = new Bundle();
            data.putInt("error_code", 10000008);
            data.putSerializable("comment_info", comment);
            notifyListeners(600006, data);
            return;
        }

        MediaDownloadCallback callback = new MediaDownloadCallback() {
            @Override
            public void onDownloadSuccess(MediaFileSource source) {
                notifyListeners(600005, comment);
            }

            @Override
            public void onDownloadFailed(MediaFileSource source, int errorCode) {
                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putSerializable("comment_info", comment);
                notifyListeners(600006, data);
            }
        };

        MediaFileSource source = new CommentMediaSource(comment);
        MediaDownloader.getInstance().downloadMedia(source, callback);
    }

    /**
     * A null startId marks the result as a refresh in the event bundle; the response is passed
     * through as event 600007, and failures as 600008.
     */
    public void loadCommentHistory(final String startId) {

        CommentTask.CommentObjectListCallback callback = new CommentTask.CommentObjectListCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(LOG_TAG, "Get comment history failed: " + errorCode);

                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                notifyListeners(600008, data);
            }

            @Override
            public void onObjectListLoaded(CommentObjectListResponse response) {
                LogManager.info(LOG_TAG, "Get comment history success: ");

                Bundle data = new Bundle();
                data.putSerializable("comments_respones", response);
                data.putBoolean("comments_refresh", startId == null);
                notifyListeners(600007, data);
            }
        };

        CommentTask task = CommentTask.createCommentObjectList(context, startId, callback);
        handler.post(task);
    }

    /**
     * Follows the pattern of loadCommentHistory, but for likes: events 600009 and 600010, with the
     * keys likes_respones and likes_refresh.
     */
    public void loadLikeHistory(final String startId) {
        CommentTask.LikeListCallback callback = new CommentTask.LikeListCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(LOG_TAG, "Get like history failed: " + errorCode);

                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                notifyListeners(600010, data);
            }

            @Override
            public void onLikeListLoaded(LikeObjectListResponse response) {
                LogManager.info(LOG_TAG, "Get like history success: ");

                Bundle data = new Bundle();
                data.putSerializable("likes_respones", response);
                data.putBoolean("likes_refresh", startId == null);
                notifyListeners(600009, data);
            }
        };

        CommentTask task = CommentTask.createLikeList(context, startId, callback);
        handler.post(task);
    }

    /**
     * Status 1 is set before sending; success sets status 0 on the returned comment, and failure
     * sets status 2 on the original.
     */
    private void submitComment(final Comment comment) {

        comment.setStatus(1);

        // The thread is created up front so the success path can find it and insert the sent
        // comment, even if the thread was never loaded.
        if (commentThreads.get(comment.getObject_id()) == null) {
            createThread(comment.getObject_id());
        }

        CommentTask.CommentSentCallback callback = new CommentTask.CommentSentCallback() {
            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onCommentSent(final Comment sentComment) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sentComment.setStatus(0);

                        // The server's returned comment, not the local one, goes to the front of
                        // the cache and raises the count by one.
                        CommentThread thread = commentThreads.get(comment.getObject_id());
                        if (thread != null) {
                            thread.comments.addFront(sentComment);
                            thread.commentCount++;
                        }

                        notifyListeners(600001, sentComment);
                    }
                });
            }

            @Override
            public void onError(int errorCode) {
                comment.setStatus(2);

                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putSerializable("comment_info", comment);
                notifyListeners(600002, data);
            }
        };

        CommentTask task = CommentTask.createSendComment(context, comment, callback);
        handler.post(task);
    }

    /**
     * Fills the author from AccountManager's record for userId. When none is found, the profile
     * carries only the id, with avatar, nickname and role unset.
     */
    private UserProfile buildAuthor() {

        UserProfile author = null;

        UserInfo user = AccountManager.getInstance().getUserInfo(this.userId);
        author = new UserProfile();

        if (user != null) {
            author.setId(user.getUserId());
            author.setAvatarUrl(user.getIconUrl());
            author.setNickname(user.getNickName());
            author.setRole(user.getRole());
        } else {
            author.setId(this.userId);
        }

        return author;
    }

    /**
     * Each pushed like or comment raises its counter by one and returns true; the setter also
     * sends its empty event.
     */
    @Override
    public boolean onLike(LikeObject like) {
        setLikeCount(this.likeCount + 1);
        return true;
    }

    @Override
    public boolean onComment(CommentObject comment) {
        setCommentCount(this.commentCount + 1);
        return true;
    }

    /**
     * Cache entry for one publish: its loaded comments with their next-page token, a loading flag
     * for fetchComments, and a total count taken from the first-page response.
     */
    private class CommentThread {
        private long publishId;
        private CommentList comments;
        private boolean loading;
        private int commentCount;

        public CommentThread(long publishId) {
            this.publishId = publishId;
            this.comments = new CommentList();
            this.loading = false;
        }
    }

    /**
     * Adapts a comment to MediaFileSource, handing MediaDownloader the comment's media list.
     */
    private class CommentMediaSource implements MediaFileSource {

        private Comment comment;

        public CommentMediaSource(Comment comment) {
            this.comment = comment;
        }

        @Override
        public ArrayList<WZMediaFile> getMediaFiles() {
            return this.comment.getMedia_files();
        }
    }
}
