package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.adapter.CommentAdapter;
import com.sysato.me.ui.adapter.CommentAdapter.OnCommentClickListener;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.VoiceRecordPopView;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.AudioRecorder;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommentListActivity extends WZActivity implements OnClickListener, OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>, OnCommentClickListener {

    private static final String LOG_TAG = CommentListActivity.class.getSimpleName();

    private TextView titleText;
    private PullToRefreshListView pullRefreshListView;
    private ListView listView;

    private ImageView keyboardButton;
    private RelativeLayout textCommentLayout;
    private BytesLimitEditText contentEditText;
    private TextView sendButton;

    private TextView voiceSendButton;
    private VoiceRecordPopView voicePopView;

    private View replyLayout;
    private TextView replyToText;

    private Comment replyTarget = null;

    private WakeLock wakeLock;

    private PublishInfo publishInfo;
    private ArrayList<Comment> comments;
    private CommentAdapter adapter;

    private CommentManager commentDataManager;
    private FriendManager voiceDataManager;

    private long currentUserId;

    private AudioRecorder voiceRecorder;

    /**
     * Mutable holder. The downloadSlot instance also serves as the lock for its own value and is
     * never reassigned.
     */
    private static class CommentSlot {
        Object value;
    }

    private CommentSlot downloadSlot = new CommentSlot();
    private CommentSlot playingSlot = new CommentSlot();

    private boolean firstResume = true;

    // ============================================================================================
    // 录音相关
    private int recordSeconds = 0;
    private RecordCallback recordCallback = new RecordCallback();

    private AudioPlayer audioPlayer = new AudioPlayer();
    private PlaybackTracker playerListener = new PlaybackTracker();

    // ============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commentDataManager = CommentManager.getInstance();
        voiceDataManager = FriendManager.getInstance();

        commentDataManager.addListener(this.commentHandler);
        voiceDataManager.addListener(this.userHandler);

        setContentView(R.layout.activity_comment_list);

        publishInfo = (PublishInfo) getIntent().getSerializableExtra("publish_info");

        if (publishInfo == null) {
            // Calling finish() in onCreate skips onStart and onResume and leads to onDestroy,
            // which still removes the two listeners added above.
            finish();
        } else {
            this.initData();
            this.initViews();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("publish_info", publishInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the first resume starts the refresh indicator and loads the first page; returning
        // from other screens does not reload.
        if (this.firstResume) {
            this.titleText.requestFocus();
            this.firstResume = false;
            PullToRefreshHelper.startRefresh(this.pullRefreshListView, this);
            loadComments(false, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops playback when the screen leaves the foreground. A pending download stays in
        // downloadSlot.
        this.clearLoadingState();
    }

    @Override
    protected void onDestroy() {
        this.commentDataManager.removeListener(this.commentHandler);
        this.voiceDataManager.removeListener(this.userHandler);
        super.onDestroy();
    }

    // ============================================================================================
    // 刷新操作
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down goes straight to the manager with refresh set. The result arrives in
        // commentHandler, which reloads the list and clears it first when the message says so.
        this.commentDataManager.loadComments(this.publishInfo.getId(), true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up reads the next page after the last shown comment.
        this.loadComments(false, true);
    }

    private void clearLoadingState() {

        if (playerListener.isPlaying()) {
            // Only playback is stopped, and playingSlot is cleared with it.
            audioPlayer.stop();
            playingSlot.value = null;
        }
    }

    /**
     * Hides the keyboard and moves focus to the title, so the text field loses it.
     */
    private void resetFocus() {
        this.hideKeyboard();
        this.titleText.requestFocus();
    }

    private Long getLastCommentId() {
        return comments.isEmpty() ? null : comments.get(comments.size() - 1).getId();
    }

    private void loadComments(final boolean clearFirst, final boolean completeRefresh) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. A null last id asks for the first page; otherwise the
                // page continues after the last shown comment. At most 10 rows are read per call.
                final List<Comment> list = commentDataManager.getComments(
                        publishInfo.getId(), clearFirst ? null : getLastCommentId(), 10);

                // Rows from the background read, or any reset, are applied on the UI thread.
                // Otherwise, if commentDataManager.loadComments reports nothing started, the
                // refresh is ended here. When it does start, the result comes back through
                // commentHandler, which calls this method again.
                if (clearFirst || (list != null && !list.isEmpty())) {
                    runOnUiThread(new Runnable() {

                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {

                            if (clearFirst) {
                                comments.clear();
                            }

                            if (list != null && !list.isEmpty()) {
                                comments.addAll(list);
                            }

                            // The reload above replaces list entries with new Comment objects, so
                            // the playing comment is matched by id and its local audio path is
                            // copied onto the new entry. If no entry matches, playback is stopped.
                            Object playingInfo = playingSlot.value;
                            if (playerListener.isPlaying() && playingInfo != null
                                    && playingInfo instanceof Comment) {

                                boolean isNeedStop = true;
                                Comment playComment = (Comment) playingInfo;

                                synchronized (comments) {
                                    for (Comment comment : comments) {
                                        if (comment.getId() == playComment.getId()) {
                                            comment.getAudio().setLocalUrl(
                                                    playComment.getAudio().getLocalUrl());
                                            isNeedStop = false;
                                        }
                                    }
                                }

                                if (isNeedStop) {
                                    clearLoadingState();
                                }
                            }

                            adapter.notifyDataSetChanged();
                            updateRefreshMode();

                            if (completeRefresh) {
                                pullRefreshListView.onRefreshComplete();
                            }
                        }
                    });
                } else {
                    if (!commentDataManager.loadComments(publishInfo.getId(), clearFirst)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                updateRefreshMode();

                                if (completeRefresh) {
                                    pullRefreshListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        });

        t.start();
    }

    private void updateRefreshMode() {
        // Posted through commentHandler, which was created on the main thread, so the mode is set
        // there 100 ms after the call. If more comments follow the last id, the list can be pulled
        // from both ends; otherwise only pull-down is offered.
        commentHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (commentDataManager.hasMoreComments(publishInfo.getId(), getLastCommentId())) {
                    pullRefreshListView.setMode(Mode.BOTH);
                } else {
                    pullRefreshListView.setMode(Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    private void initData() {
        this.currentUserId = AccountManager.getInstance().getCurrentUser().getUserId();

        // The SCREEN_DIM wake lock is shared: the playback tracker gets it, and it is also
        // acquired while recording.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
        playerListener.setWakeLock(wakeLock);

        comments = new ArrayList<Comment>();
        // The adapter holds this same list, so every change to comments must be followed by
        // notifyDataSetChanged on the UI thread.
        adapter = new CommentAdapter(this, comments, playerListener, this);
    }

    private void initViews() {

        WZListEmptyView emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        emptyView.setTitleText(R.string.comment_list_empty_hint);
        emptyView.setSecondTitleText(R.string.comment_list_empty_second_hint);

        this.findViewById(R.id.comment_list_back_btn).setOnClickListener(this);
        this.titleText = (TextView) this.findViewById(R.id.comment_list_title_tv);
        this.titleText.requestFocus();

        this.pullRefreshListView = (PullToRefreshListView) this
                .findViewById(R.id.comment_list_pull_refresh_list);

        RefreshLabelHelper.setPullDownLabels(pullRefreshListView, this);
        RefreshLabelHelper.setPullUpLabels(pullRefreshListView, this);
        this.pullRefreshListView.setMode(Mode.PULL_FROM_START);
        this.pullRefreshListView.setOnRefreshListener(this);
        this.pullRefreshListView.setEmptyView(emptyView);

        this.listView = this.pullRefreshListView.getRefreshableView();
        this.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetFocus();
                // Returning false lets the list still scroll and handle item clicks.
                return false;
            }
        });

        this.replyLayout = this.findViewById(R.id.comment_reply_layout);
        this.replyToText = (TextView) this.findViewById(R.id.tv_comment_reply_to);
        this.findViewById(R.id.iv_comment_reply_cancle).setOnClickListener(this);

        this.keyboardButton = (ImageView) this.findViewById(R.id.comment_keyboard_btn);
        this.keyboardButton.setOnClickListener(this);

        this.voiceSendButton = (TextView) this.findViewById(R.id.comment_send_voice_layout);
        this.voiceSendButton.setOnTouchListener(this.voiceTouchListener);

        this.voicePopView = (VoiceRecordPopView) this.findViewById(R.id.comment_popup_voice_layout);

        this.sendButton = (TextView) this.findViewById(R.id.comment_send_btn);
        this.sendButton.setEnabled(false);
        this.sendButton.setOnClickListener(this);
        
        this.textCommentLayout = (RelativeLayout) this.findViewById(R.id.comment_list_text_comment_layout);
        this.contentEditText = (BytesLimitEditText) this.findViewById(R.id.comment_content_et);
        this.contentEditText.setMaxBytes(720);
        this.contentEditText.addTextChangedListener(this.textWatcher);
        
        showVoiceInputMode();
    }

    private void showVoiceInputMode() {
        this.keyboardButton.setImageResource(R.drawable.btn_chat_msg_voice);
        this.textCommentLayout.setVisibility(View.VISIBLE);
        this.sendButton.setVisibility(View.VISIBLE);
        this.voiceSendButton.setVisibility(View.GONE);
    }

    private void showTextInputMode() {
        resetFocus();
        this.keyboardButton.setImageResource(R.drawable.btn_chat_msg_tab);
        this.textCommentLayout.setVisibility(View.GONE);
        this.sendButton.setVisibility(View.GONE);
        this.voiceSendButton.setVisibility(View.VISIBLE);
    }

    // ============================================================================================
    // 回复
    private void showReplyTo(Comment comment) {
        this.replyTarget = comment;
        this.replyLayout.setVisibility(View.VISIBLE);
        String replyTo = null;

        if (this.replyTarget != null && this.replyTarget.getAuthor() != null) {
            UserInfo replyToUser = new UserInfo(this.replyTarget.getAuthor());
            // The cached friend record is preferred for the display name, with the author embedded
            // in the comment as the fallback. With no target or no author, the reply label is
            // cleared.
            UserInfo userInfo = FriendManager.getInstance().getUserInfo(replyToUser.getUserId());

            if (userInfo == null) {
                userInfo = replyToUser;
            }

            replyTo = String.format(getString(R.string.evaluation_reply_formate_reply_A),
                    userInfo.getDisplayName());
        }

        this.replyToText.setText(replyTo);
    }

    private void clearReply() {
        this.replyTarget = null;
        this.replyLayout.setVisibility(View.GONE);
        this.replyToText.setText("");
    }

    // ============================================================================================

    // ============================================================================================
    // 录音处理
    class RecordCallback implements AudioRecorder.AudioRecorderListener {

        public boolean recording = false;

        /**
         * Ends the recording whatever the state value: the timer stops and voiceRecorder is
         * dropped, so later cancel or finish calls skip the stop.
         */
        @Override
        public void onRecordStateChanged(boolean state) {
            recording = false;
            voiceRecorder = null;
            recordHandler.removeCallbacks(recordTimer);
        }

        @Override
        public void onRecordStart() {
            recordSeconds = 0;
            recording = true;
            recordHandler.postDelayed(recordTimer, 1000);
        }
    }

    private Handler recordHandler = new Handler();

    private Runnable recordTimer = new Runnable() {

        @Override
        public void run() {

            // Seconds come from the file's duration in milliseconds, rounded down, plus one: 14500
            // ms gives 15. From 45 seconds on, the pop view counts down, so 45 shows 15''. At 60
            // the recording is finished and sent, matching the 60 * 1000 ms cap passed to
            // AudioRecorder.start.
            recordSeconds = AudioRecorder.getAudioDuration(voiceRecorder.getFilePath()) / 1000 + 1;

            if (recordSeconds >= 60) {
                finishRecording();
            } else {
                if (60 - recordSeconds <= 15) {
                    voicePopView.showAttention((60 - recordSeconds) + "''");
                }
                recordHandler.postDelayed(recordTimer, 1000);
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The send button is enabled only while the text has non-whitespace content.
            if (s.toString().trim().length() > 0) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    };

    private OnTouchListener voiceTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            boolean returnValue = false;

            // ACTION_DOWN returns true only when recording started, so the button keeps receiving
            // the later MOVE and UP events. If it returns false, the gesture ends there.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    if (!FileUtils.isExternalStorageAvailable()) {
                        ToastUtils.showToast(R.string.alert_send_voice_without_sdcard);
                    } else if (!FileUtils.hasFreeSpace(1)) {
                        ToastUtils.showToast(R.string.alert_sdcrad_free_size_not_enought);
                    } else {
                        v.setPressed(true);
                        wakeLock.acquire();
                        clearLoadingState();

                        startVoiceRecordingUi();
                        voicePopView.setVisibility(View.VISIBLE);
                        voicePopView.setCancelMode(false);
                        voicePopView.reset();
                        voicePopView.startAnimation();

                        voiceRecorder = AudioRecorder.start(recordCallback, 60 * 1000);

                        // 录音失败处理
                        if (voiceRecorder == null) {
                            v.setPressed(false);
                            // Calling release() on a wake lock that is not held throws, hence the
                            // isHeld check here and in stopRecordingUi.
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            resetVoiceUi();
                            voicePopView.setVisibility(View.INVISIBLE);
                            voicePopView.stopAnimation();
                        } else {
                            returnValue = true;
                        }
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);

                    // A release above the button's top edge, where y is negative, cancels; a
                    // release anywhere else sends.
                    if (event.getY() < 0) {
                        // 取消录音
                        cancelRecording();
                    } else {
                        finishRecording();
                    }

                    returnValue = true;
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (event.getY() < 0) {
                        voicePopView.setCancelMode(true);
                    } else {
                        voicePopView.setCancelMode(false);
                    }

                    returnValue = true;
                    break;
                // Any other action, such as ACTION_CANCEL, discards the recording.
                default:
                    // 取消录音
                    cancelRecording();
                    break;
            }

            return returnValue;
        }
    };

    private void startVoiceRecordingUi() {
        this.voiceSendButton.setPressed(true);
        this.voiceSendButton.setText(R.string.release_voice);
        this.voiceSendButton.setTextColor(Color.WHITE);
    }

    private void resetVoiceUi() {
        this.voiceSendButton.setPressed(false);
        this.voiceSendButton.setText(R.string.btn_title_add_voice_comment);
        this.voiceSendButton.setTextColor(Color.BLACK);
    }

    private void stopRecordingUi() {

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        this.resetVoiceUi();
        this.voicePopView.setVisibility(View.INVISIBLE);
        this.voicePopView.stopAnimation();
    }

    private void cancelRecording() {
        this.stopRecordingUi();

        if (voiceRecorder != null) {
            voiceRecorder.stop();
        }
    }

    private void finishRecording() {
        this.stopRecordingUi();

        if (voiceRecorder != null) {

            String filePath = voiceRecorder.stop();
            int duration = AudioRecorder.getAudioDuration(filePath);
            
            // Only recordings under 500 ms are discarded: at 499 ms the file is deleted, and at
            // 500 ms it is sent. Any negative duration also falls into this branch.
            if ((duration / 1000 == 0) && (duration % 1000 < 500)) {
                ToastUtils.showToast(getString(R.string.alert_audio_too_short));
                try {
                    File file = new File(filePath);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.sendVoiceComment(filePath);
            }
        }
    }

    // ============================================================================================

    // ============================================================================================
    // 发送评论

    private void sendTextComment() {

        // Whitespace-only text is not sent, but the field is still emptied. The list scrolls to
        // the top because new comments are inserted at index 0.
        String content = this.contentEditText.getText().toString().trim();

        if (!TextUtils.isEmpty(content)) {
            this.listView.setSelection(0);
            this.commentDataManager.sendTextComment(content, this.publishInfo, this.replyTarget);
            this.resetFocus();
            this.clearReply();
        }

        this.contentEditText.setText("");
    }

    private void sendVoiceComment(String filePath) {

        // The text field is also cleared, so any draft is dropped when a voice comment is sent.
        this.listView.setSelection(0);
        this.commentDataManager.sendAudioComment(filePath, this.publishInfo, this.replyTarget);

        this.clearReply();
        this.contentEditText.setText("");
    }

    // ============================================================================================

    // ============================================================================================
    // 播放语音
    private void playCommentAudio(Comment comment) {

        LogManager.info(LOG_TAG, "Play audio...");
        String oldFilePath = null;

        if (playerListener.isPlaying()) {
            LogManager.info(LOG_TAG, "Stop current audio: " + playerListener.getAudioPath());
            oldFilePath = playerListener.getAudioPath();
            clearLoadingState();
        }

        String newFilePath = null;

        if (comment != null && comment.getAudio() != null) {
            newFilePath = comment.getAudio().getLocalUrl();
        }

        // Tapping the comment that is already playing only stops it. Paths are compared
        // case-insensitively.
        if (oldFilePath != null && oldFilePath.equalsIgnoreCase(newFilePath)) {
            LogManager.info(LOG_TAG, "Stop audio.");
            return;
        }

        // Any pending download is dropped from downloadSlot, so its later success no longer starts
        // playback.
        synchronized (downloadSlot) {

            if (downloadSlot.value != null) {

                Object oldInfo = downloadSlot.value;
                downloadSlot.value = null;

                if (comment != null && downloadSlot.value instanceof Comment) {

                    String oldTargetUrl = ((Comment) oldInfo).getMedia_files().get(0).getUrl();
                    String newTargetUrl = comment.getMedia_files().get(0).getUrl();

                    if (oldTargetUrl.equalsIgnoreCase(newTargetUrl)) {
                        LogManager.info(LOG_TAG, "Stop play downloading comment.");
                        return;
                    }
                }
            }
        }

        // A missing local file starts a fetch instead. The comment is kept in downloadSlot so that
        // the success message for the same id plays it.
        if (FileUtils.isFileExists(newFilePath)) {

            LogManager.info(LOG_TAG, "Start play audio. " + newFilePath);

            if (comment != null) {
                playingSlot.value = comment;
            }

            audioPlayer.play(newFilePath, playerListener);

        } else {
            synchronized (downloadSlot) {
                if (comment != null) {
                    LogManager.info(LOG_TAG, "Start download voice comment.");
                    downloadSlot.value = comment;
                    commentDataManager.uploadAndSendComment(comment);
                }
            }
        }
    }

    // ============================================================================================

    /**
     * 删除评论操作
     */
    private void showDeleteDialog(final Comment comment) {
        new WzAlertDialog.WzAlertDialogBuilder(this).setMessage(getString(R.string.alert_publish_comment_delete_info))
                .setCancelable(false).setTitleHidden(true).setLeftButtonRes(R.string.common_yes, new WzAlertDialog.AlertButtonListener() {

                    @Override
                    public void onClick(Dialog dialog, View v) {
                        dialog.dismiss();
                        if (comment != null) {
                            showLoading();
                            commentDataManager.deleteComment(comment);
                        }
                    }
                }).setRightButtonRes(R.string.common_no, new WzAlertDialog.AlertButtonListener() {

                    @Override
                    public void onClick(Dialog dialog, View v) {
                        dialog.dismiss();
                    }
                }).show();
    }

    // ============================================================================================
    // 事件处理
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_list_back_btn:
                finish();
                break;
            case R.id.comment_keyboard_btn:
                
                // Toggles on the text layout's visibility. If it is hidden, it is shown; if it is
                // visible, it is hidden and the hold-to-record button is shown.
                if(textCommentLayout.getVisibility() != View.VISIBLE) {
                    showVoiceInputMode();
                } else {
                    showTextInputMode();
                }
                
                break;
            case R.id.comment_send_btn:
                sendTextComment();
                break;
            case R.id.iv_comment_reply_cancle:
                clearReply();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // A negative id, which ListView gives header and footer rows, is ignored; otherwise the id
        // is used as the index into comments. Tapping the author already being replied to does
        // nothing, tapping your own comment offers deletion, and tapping anyone else's starts a
        // reply.
        if (id >= 0) {
            Comment comment = this.comments.get((int) id);

            if (replyTarget != null
                    && comment.getAuthor().getId() == replyTarget.getAuthor().getId()) {
                return;
            }

            if (comment.getAuthor().getId() == this.currentUserId) {
                this.showDeleteDialog(comment);
            } else {
                this.showReplyTo(comment);
            }
        }
    }

    @Override
    public void onCommentClick(Comment comment) {
        LogManager.info(LOG_TAG, "Play comment: " + comment.getId());
        playCommentAudio(comment);
    }

    // ============================================================================================
    // 数据事件处理
    private Handler userHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Object info = msg.obj;

            switch (msg.what) {
                case 100013:
                    if (info instanceof UserInfo) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @SuppressWarnings("unchecked")
    private Handler commentHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Object info = msg.obj;

            switch (msg.what) {
                case 600003:

                    if (info instanceof Bundle) {
                        Bundle data = (Bundle) info;

                        long publish_id = data.getLong("publish_id", -1);

                        if (publish_id == publishInfo.getId()) {
                            // Reloads with completeRefresh set, so the pull indicator ends.
                            // comments_refresh decides whether the list is cleared first.
                            loadComments(data.getBoolean("comments_refresh", false), true);
                        }
                    }

                    break;
                case 600004:

                    if (info instanceof Bundle) {
                        Bundle data = (Bundle) info;

                        long publish_id = data.getLong("publish_id", -1);

                        if (publish_id == publishInfo.getId()) {
                            int errorCode = data.getInt("error_code");

                            if (errorCode == 20000001) {
                                ToastUtils.showToast(getString(R.string.common_no_internet));
                            }

                            // The refresh indicator ends only for the matching publish id.
                            pullRefreshListView.onRefreshComplete();
                        }
                    }

                    break;
                case 600001:
                    if (info instanceof Comment) {
                        Comment comment = (Comment) info;

                        // Only comments with object type 0 whose object id equals this publish id
                        // are prepended.
                        if (comment.getObject_type() == 0) {
                            if (comment.getObject_id() == publishInfo.getId()) {
                                comments.add(0, comment);
                                listView.setSelection(0);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 600002:

                    if (info instanceof Bundle) {
                        Bundle data = (Bundle) info;
                        int errorCode = data.getInt("error_code");

                        // 404 gets its own message. Other codes go through DefaultErrorInfo, with
                        // the generic create-failed text as the fallback.
                        if (errorCode == 404) {
                            ToastUtils.showToast(R.string.alert_create_comment_failed_content_delete);
                        } else {
                            DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                    CommentListActivity.this);
                            ToastUtils.showToast(errorInfo
                                    .getErrorMessage(R.string.alert_create_comment_failed));
                        }
                    }

                    break;
                case 600005:

                    // A fetched voice comment replaces the list entry whose first media URL equals
                    // its own. If it is the comment awaiting download, it is played and moved to
                    // playingSlot. commentInfo must carry at least one media file.
                    if (info instanceof Comment) {
                        Comment commentInfo = (Comment) info;
                        LogManager.info(LOG_TAG,
                                "Voice comment download success. id: " + commentInfo.getId());

                        for (int i = 0; i < comments.size(); i++) {
                            Comment oldComment = comments.get(i);

                            if (oldComment.getMedia_files() == null
                                    || oldComment.getMedia_files().size() <= 0) {
                                continue;
                            }

                            String oldTargetUrl = oldComment.getMedia_files().get(0).getUrl();
                            String newTargetUrl = commentInfo.getMedia_files().get(0).getUrl();

                            if (oldTargetUrl.equals(newTargetUrl)) {
                                comments.set(i, commentInfo);
                                break;
                            }
                        }

                        synchronized (downloadSlot) {

                            if (downloadSlot.value != null
                                    && downloadSlot.value instanceof Comment) {
                                Comment downloadInfo = (Comment) downloadSlot.value;
                                WZMediaFile audioInfo = downloadInfo.getAudio();

                                if (downloadInfo.getId() == commentInfo.getId()
                                        && audioInfo != null) {

                                    String filePath = audioInfo.getLocalUrl();

                                    LogManager.info(LOG_TAG, "Play voice comment after download success. "
                                            + filePath);

                                    downloadSlot.value = null;
                                    playingSlot.value = commentInfo;

                                    audioPlayer.play(filePath, playerListener);
                                }
                            }
                        }
                    }

                    break;
                case 600006:
                    // The pending download is cleared when its id matches the failed comment. The
                    // error toast is shown only while the activity is registered.
                    if (info instanceof Bundle) {

                        Bundle data = (Bundle) info;
                        Comment comment = (Comment) data.getSerializable("comment_info");

                        synchronized (downloadSlot) {
                            if (downloadSlot.value != null
                                    && downloadSlot.value instanceof Comment) {
                                if (((Comment) downloadSlot.value).getId() == comment.getId()) {
                                    downloadSlot.value = null;
                                }
                            }
                        }

                        if (isActivityRegistered()) {
                            int errorCode = data.getInt("error_code", -1);
                            DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                    CommentListActivity.this);
                            ToastUtils.showToast(errorInfo
                                    .getErrorMessage(R.string.alert_error_info_unknow_error));
                        }
                    }

                    break;
                case 600011:
                    if (info instanceof Comment) {
                        dismissLoading();
                        Comment commentInfo = (Comment) info;

                        // The loop breaks right after removing, so the for-each iterator never
                        // advances over a modified list.
                        for (Comment comment : comments) {
                            if (commentInfo.getId() == comment.getId()) {
                                comments.remove(comment);
                                break;
                            }
                        }

                        // If the deleted comment is the one playing, playback stops.
                        Object playingInfo = playingSlot.value;
                        if (playerListener.isPlaying() && playingInfo != null
                                && playingInfo instanceof Comment) {

                            Comment playingComment = (Comment) playingInfo;
                            if (playingComment.getId() == commentInfo.getId()) {
                                clearLoadingState();
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }

                    break;
                case 600012:

                    if (info instanceof Bundle) {
                        dismissLoading();
                        Bundle data = (Bundle) info;
                        int errorCode = data.getInt("error_code", -1);
                        DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                CommentListActivity.this);
                        ToastUtils.showToast(errorInfo
                                .getErrorMessage(R.string.alert_delete_comment_failed));
                    }

                    break;
                case 600013:

                    if (info instanceof PublishInfo) {
                        PublishInfo publishInfo = (PublishInfo) info;

                        if (publishInfo.getId() == CommentListActivity.this.publishInfo.getId()) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                case 600014:

                    if (info instanceof Bundle) {
                        Bundle data = (Bundle) info;
                        PublishInfo publishInfo = (PublishInfo) data.getSerializable("publish_info");

                        // Refreshes the rows for this publish info. Error codes 20000001 and
                        // 1000004 each add their own toast.
                        if (publishInfo.getId() == CommentListActivity.this.publishInfo.getId()) {
                            adapter.notifyDataSetChanged();

                            int errorCode = data.getInt("error_code");

                            if (errorCode == 20000001) {
                                ToastUtils.showToast(getString(R.string.common_no_internet));
                            }

                            if (errorCode == 1000004) {
                                ToastUtils.showToast(getString(R.string.like_only_one));
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };
}
