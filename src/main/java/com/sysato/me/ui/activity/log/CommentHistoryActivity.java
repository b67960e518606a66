/*
 * Lists the user's comment history with pull-to-refresh paging and plays voice comments from the
 * list. onCreate subscribes userHandler to FriendManager and commentHandler to CommentManager,
 * then binds the views and builds the adapter over the shared commentObjects list. The first
 * onResume starts a pull-down load. Each page arrives as message 600007 and either replaces or
 * extends the list, and the presence of a next-page token turns pull-up on or off. Tapping a
 * comment's audio goes through playComment, which toggles playback, plays a local file, or
 * requests the comment from CommentManager and records it in pendingDownload until message 600005
 * or 600006 settles it. Playback stops whenever the screen pauses.
 */
package com.sysato.me.ui.activity.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentObject;
import com.sysato.me.model.response.CommentObjectListResponse;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.adapter.CommentAdapter2;
import com.sysato.me.ui.adapter.CommentHistoryAdapter;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;

public class CommentHistoryActivity extends WZActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, CommentAdapter2.OnCommentClickListener {
    
    private static final String TAG = CommentHistoryActivity.class.getSimpleName();
    
    private PullToRefreshListView refreshListView;
    
    private ListView listView;
    
    private CommentHistoryAdapter adapter;
    
    private CommentManager commentManager;
    
    private FriendManager userManager;
    
    private ArrayList<CommentObject> commentObjects;
    
    /**
     * True only until the first onResume, so coming back from a detail screen does not reload the
     * list.
     */
    private boolean needRefresh = true;
    
    /**
     * Token of the next page from the last response; an empty or null value means no further page
     * and disables pull-up.
     */
    private String nextPageToken;
    
    private AudioPlayer audioPlayer = new AudioPlayer();

    /**
     * Receives the wake lock in clearLoadingState and is shared with the adapter. Its isPlaying
     * and getAudioPath decide whether a tap stops the current audio.
     */
    private PlaybackTracker playbackState = new PlaybackTracker();
    
    private PowerManager.WakeLock wakeLock;
    
    /**
     * Holds the comment, or a PublishInfo, whose audio was requested and should play once it
     * arrives. It is read and written inside blocks synchronized on this slot.
     */
    private PublishDetailActivity.Slot pendingDownload = new PublishDetailActivity.Slot();
    
    /**
     * Holds the comment whose audio is currently playing, so a reloaded list can decide whether to
     * keep playing it.
     */
    private PublishDetailActivity.Slot playingHolder = new PublishDetailActivity.Slot();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        commentManager = CommentManager.getInstance();
        userManager = FriendManager.getInstance();
        
        userManager.addListener(userHandler);
        commentManager.addListener(commentHandler);
        
        setContentView(R.layout.activity_comment_object_list);
        
        // Must run before clearLoadingState, which sets the adapter on the listView found here.
        initViews();
        
        clearLoadingState();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (needRefresh) {
            needRefresh = false;
            // The needRefresh flag is cleared first, so this initial load runs once per screen
            // instance.
            PullToRefreshHelper.startRefresh(refreshListView, this);
        }
    }
    
    
    @Override
    protected void onDestroy() {
        // Unregistered so the managers stop delivering messages to handlers of a destroyed screen.
        userManager.removeListener(userHandler);
        commentManager.removeListener(commentHandler);
        
        super.onDestroy();
    }
    
    private void clearLoadingState() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock, handed to the playback tracker rather than acquired here.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        
        playbackState.setWakeLock(wakeLock);
        
        commentObjects = new ArrayList<CommentObject>();
        
        // The adapter shares this same list instance, so the handlers mutate commentObjects in
        // place and then call notifyDataSetChanged.
        adapter = new CommentHistoryAdapter(this, commentObjects, playbackState);
        
        adapter.setListener(this);
        
        listView.setAdapter(adapter);
    }
    
    private void initViews() {
        Button backButton = (Button) findViewById(R.id.evaluation_comment_list_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        refreshListView = (PullToRefreshListView) findViewById(R.id.comment_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(refreshListView, this);
        RefreshLabelHelper.setPullUpLabels(refreshListView, this);

        // Only pull-down is enabled until a response returns a next-page token.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(this);
        
        listView = refreshListView.getRefreshableView();
        listView.setOnItemClickListener(this);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        WZListEmptyView emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        emptyView.setTitleText(R.string.comment_list_empty_hint);
        emptyView.setSecondTitleText(R.string.comment_list_empty_second_hint);
        
        refreshListView.setEmptyView(emptyView);
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A null token requests the first page; the 600007 reply decides through its refresh flag
        // whether the list is replaced.
        commentManager.loadCommentHistory((String) null);
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        commentManager.loadCommentHistory(nextPageToken);
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row id is used as an index into commentObjects. Ids outside the list range, such as
        // those of header rows, are ignored.
        if (id >= 0 && id < commentObjects.size()) {
            CommentObject commentObject = commentObjects.get((int) id);
            // This cast assumes every history entry wraps a Publish.
            Publish publish = (Publish) commentObject.getFormatObject();
            
            Intent intent = new Intent(this, PublishDetailActivity.class);
            intent.putExtra("publish_info", new PublishInfo(publish));
            
            startActivity(intent);
        }
    }
    
    private Handler userHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 100013 carries updated user data, which the adapter applies to the rows it
                // shows.
                case 100013:
                    if (msg.obj instanceof UserInfo) {
                        UserInfo userInfo = (UserInfo) msg.obj;
                        adapter.refreshUserInfo(userInfo);
                    }
                    break;
            }
        }
    };
    
    private Handler commentHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 600005 means a voice comment was fetched. The list entry whose first media URL
                // matches is replaced by the returned comment, so later taps find its local file.
                case 600005:
                    if (msg.obj instanceof Comment) {
                        Comment commentResult = (Comment) msg.obj;
                        LogManager.info(TAG, "Voice comment download success. id: " + commentResult.getId());
                        for (int i = 0; i < commentObjects.size(); i++) {
                            Comment comment = commentObjects.get(i).getComment();
                            // Comments without media files are skipped, so get(0) is only reached
                            // on a non-empty list.
                            if (comment.getMedia_files() != null && comment.getMedia_files().size() > 0) {
                                WZMediaFile audio = comment.getMedia_files().get(0);
                                if (audio.getUrl().equals(commentResult.getMedia_files().get(0).getUrl())) {
                                    commentObjects.get(i).setComment(commentResult);
                                    break;
                                }
                            }
                        }
                        
                        synchronized (pendingDownload) {
                            if (pendingDownload.value != null) {
                                if (pendingDownload.value instanceof Comment) {
                                    Comment comment = (Comment) pendingDownload.value;
                                    WZMediaFile audio = comment.getAudio();
                                    if (comment.getId() == commentResult.getId() && audio != null) {
                                        String localPath = audio.getLocalUrl();
                                        LogManager.info(TAG, "Play voice comment after download success. " + localPath);
                                        // The slot is cleared before playback starts, so a later
                                        // tap is not treated as cancelling a download still in
                                        // progress.
                                        pendingDownload.value = null;
                                        playingHolder.value = commentResult;
                                        audioPlayer.play(localPath, playbackState);
                                        
                                    }
                                }
                            }
                        }
                    }
                    break;
                // 600006 means fetching failed. A pending request with the same id is dropped so
                // it no longer auto-plays, and the error toast is shown only while the activity is
                // registered.
                case 600006:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        Comment result = (Comment) bundle.getSerializable("comment_info");
                        
                        synchronized (pendingDownload) {
                            if (pendingDownload.value != null) {
                                if (pendingDownload.value instanceof Comment) {
                                    Comment comment = (Comment) pendingDownload.value;
                                    if (comment.getId() == result.getId()) {
                                        pendingDownload.value = null;
                                    }
                                }
                            }
                        }
                        
                        if (isActivityRegistered()) {
                            // A missing code becomes -1, and DefaultErrorInfo falls back to the
                            // unknown-error text.
                            int errId = bundle.getInt("error_code", -1);
                            ToastUtils.showToast(new DefaultErrorInfo(errId, CommentHistoryActivity.this)
                                    .getErrorMessage(R.string.alert_error_info_unknow_error));
                        }
                    }
                    
                    break;
                case 600007:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        
                        // The refresh indicator is stopped before the data is applied, whatever
                        // the response holds.
                        refreshListView.onRefreshComplete();
                        
                        CommentObjectListResponse objectListResponse = (CommentObjectListResponse) bundle.getSerializable("comments_respones");
                        
                        // A missing flag counts as a refresh. The list is then emptied and the
                        // manager's comment count reset to 0 before the new page is added.
                        boolean refresh = bundle.getBoolean("comments_refresh", true);
                        if (refresh) {
                            commentObjects.clear();
                            commentManager.setCommentCount(0);
                        }
                        
                        nextPageToken = objectListResponse.getPage().getNext();
                        
                        // A null or empty page leaves the list as it is but still updates the
                        // token and the mode.
                        if (objectListResponse.getData() != null && !objectListResponse.getData().isEmpty()) {
                            commentObjects.addAll(objectListResponse.getData());
                            
                        }
                        
                        adapter.notifyDataSetChanged();
                        
                        // For example, a response with next "abc" switches to BOTH, so pulling up
                        // calls loadCommentHistory("abc"), and a later empty token switches back
                        // to pull-down only.
                        if (TextUtils.isEmpty(nextPageToken)) {
                            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                        
                        // 正在播放的评论不在新列表中时停止播放
                        Object playingTaget = playingHolder.value;
                        if (playbackState.isPlaying() && playingTaget != null && playingTaget instanceof Comment) {
                            Comment playingComment = (Comment) playingTaget;
                            // Despite its name, this flag means the playing comment was not found
                            // in the reloaded list.
                            boolean streaming = true;
                            synchronized (commentObjects) {
                                for (CommentObject commentObject : commentObjects) {
                                    Comment c = commentObject.getComment();
                                    if (c.getId() == playingComment.getId()) {
                                        // The fresh list object receives the local path of the
                                        // file already being played, so a later tap on it toggles
                                        // playback instead of fetching again.
                                        c.getAudio().setLocalUrl(playingComment.getAudio().getLocalUrl());
                                        streaming = false;
                                    }
                                }
                            }
                            if (streaming) {
                                // Audio of a comment that left the list is stopped, and the holder
                                // is cleared.
                                audioPlayer.stop();
                                playingHolder.value = null;
                            }
                        }
                    }
                    
                    break;
                case 600008:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        int code = bundle.getInt("error_code");
                        // Code 20000001 gets the no-internet toast; other failures only stop the
                        // refresh indicator.
                        if (code == 20000001) {
                            ToastUtils.showToast(getString(R.string.common_no_internet));
                        }
                        refreshListView.onRefreshComplete();
                    }
                    break;
            }
        }
    };
    
    @Override
    public void onComment(Comment comment) {
        // Rows supply only the comment; the tag parameter is always null from here.
        playComment(null, comment);
    }
    
    /**
     * The tap toggles playback. Tapping the comment that is playing stops it and returns, because
     * its local path equals the playing path. Tapping another comment stops the current audio and
     * continues. A pending download is cancelled in every case. The method returns right after
     * cancelling if the tapped comment has the same first media URL, or if the pending item was a
     * PublishInfo. Otherwise a local file is played, or the comment is recorded as pending and
     * requested.
     */
    private void playComment(Object tag, final Comment comment) {
        String playingPath = null;
        if (playbackState.isPlaying()) {
            playingPath = playbackState.getAudioPath();
            LogManager.info(TAG, "Stop current audio: " + playingPath);
            audioPlayer.stop();
            playingHolder.value = null;
        }
        String tempPath = comment != null && comment.getAudio() != null ? comment.getAudio().getLocalUrl() : null;
        // equalsIgnoreCase returns false for a null argument, so a comment without audio never
        // matches the playing path.
        if (playingPath != null && playingPath.equalsIgnoreCase(tempPath)) {
            LogManager.info(TAG, "Stop audio.");
            return;
        } else {
            synchronized (pendingDownload) {
                if (pendingDownload.value != null) {
                    Object oldDownload = pendingDownload.value;
                    pendingDownload.value = null;
                    if (comment != null && oldDownload instanceof Comment
                            && ((Comment) oldDownload).getMedia_files().get(0).getUrl().equalsIgnoreCase(comment.getMedia_files().get(0).getUrl())) {
                        LogManager.info(TAG, "Stop play downloading comment.");
                        return;
                    } else if (oldDownload instanceof PublishInfo) {
                        LogManager.info(TAG, "Stop play downloading publish audio.");
                        return;
                    }
                }
            }
            
            if (FileUtils.isFileExists(tempPath)) {
                LogManager.info(TAG, "Start play audio. " + tempPath);
                if (comment != null) {
                    // playingHolder is only set for a real comment, so a reloaded list can find it
                    // by id.
                    playingHolder.value = comment;
                }
                audioPlayer.play(tempPath, playbackState);
                return;
            } else {
                synchronized (pendingDownload) {
                    if (comment != null) {
                        LogManager.info(TAG, "Start download voice comment.");
                        // The comment is recorded before the request so that the 600005 or 600006
                        // reply can match it by id.
                        pendingDownload.value = comment;
                        commentManager.uploadAndSendComment(comment);
                    }
                    return;
                }
                
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The holder is cleared together with stopping, so a later list reload does not treat a
        // stopped comment as playing.
        if(playbackState.isPlaying()){
            audioPlayer.stop();
            playingHolder.value = null;     
        }
    }

}
