/*
 * Shows one publish with its comment list, and lets the user comment by text or by a recorded
 * voice clip, reply to a comment, play attached audio, vote, like, share, report, delete and pin.
 * Work is sent to the PublishManager, CommentManager and FriendManager singletons. Their results
 * come back as Messages to three Handlers that onCreate registers and onDestroy removes. Each
 * handler matches the message against the current publish's id before it touches state, because
 * the same listeners also carry events for other publishes. The publish, the comments list the
 * adapter reads, and two Slot holders for the pending download and the playing item are shared by
 * these handlers and by the tap paths.
 */
package com.sysato.me.ui.activity.log;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.baoyz.actionsheet.ActionSheetItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.account.AccountManager;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentListResponse;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.adapter.CommentAdapter2;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.activity.activity.ActivityDetailActivity;
import com.sysato.me.ui.activity.activity.ActivityShowDeletedDetail;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.ReportDialog;
import com.sysato.me.ui.view.VoiceRecordPopView;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.ui.view.listitemview.PublishListItemView;
import com.sysato.me.util.AudioRecorder;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as its own listener for clicks, list rows, pull-to-refresh, comment audio taps and publish
 * item events. Several PublishItemListener callbacks are left empty, so those item actions do
 * nothing on this screen.
 */
public class PublishDetailActivity extends WZActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
    CommentAdapter2.OnCommentClickListener, PublishListItemView.PublishItemListener {

    /**
     * Used as the log tag and also as the wake lock tag in initData.
     */
    private static final String logTag = PublishDetailActivity.class.getSimpleName();

    private Button backButton;
    private ImageView moreButton;
    private TextView titleView;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private ImageView inputModeButton;
    private RelativeLayout textInputLayout;
    private TextView voiceButton;
    private TextView sendButton;
    private BytesLimitEditText commentEdit;
    private ReportDialog reportDialog;
    private PowerManager.WakeLock wakeLock;
    private VoiceRecordPopView voicePopView;
    private View replyLayout;
    private TextView replyToText;

    /**
     * The publish on screen. Handler messages replace it with newer objects, so other objects are
     * matched to it by id and never by reference.
     */
    private PublishInfo publish;
    /**
     * The same list instance is handed to the adapter in initData. The handlers change it in place
     * and then call notifyDataSetChanged; replacing the field would detach it from the adapter.
     */
    private ArrayList<Comment> comments;
    private CommentAdapter2 commentAdapter;
    /**
     * Null means a new comment goes to the publish itself. Otherwise it is the comment being
     * replied to, and it is passed to both send paths.
     */
    private Comment replyTarget = null;
    private long currentUserId;
    /**
     * Cursor from the last comment page response. An empty value switches the list back to
     * pull-down only, so no further page is requested.
     */
    private String nextPageCursor;
    private UMSocialService socialService;

    private PublishManager publishManager;
    private CommentManager commentService;
    private FriendManager userService;
    private ShareHelper shareHelper;
    private SheetListener sheetListener;
    private PhotoPreviewHelper imageBrowser;

    /**
     * A mutable holder, so that synchronized blocks can lock one fixed object while the Comment or
     * PublishInfo it holds changes.
     */
    static class Slot {
        Object value;
    }

    // 正在下载和正在播放的语音对象
    private Slot downloadSlot = new Slot();
    /**
     * playingSlot holds the item whose audio is playing. downloadSlot holds the item whose audio
     * should start playing once its download succeeds. Setting downloadSlot back to null cancels
     * that pending play.
     */
    private Slot playingSlot = new Slot();

    // 录音
    private int countdownSeconds = 0;
    /**
     * Non-null only while a recording is running. It is set by AudioRecorder.start and set back to
     * null by RecordCallback.onRecordStateChanged, so the later null checks skip stop() once the
     * recorder has ended by itself.
     */
    private AudioRecorder voiceRecorder;
    /**
     * Receives the recorder's start and state callbacks, and drives countdownTask through
     * timerHandler.
     */
    private RecordCallback recordCallback = new RecordCallback();
    // 播放
    private AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * Tells whether audio is playing and which path it plays. It gets the screen wake lock in
     * initData, and both the playing checks and the handlers rely on it.
     */
    private PlaybackTracker playbackListener = new PlaybackTracker();
    // 录音计时
    private Handler timerHandler = new Handler();

    // 录音状态记录类
    class RecordCallback implements AudioRecorder.AudioRecorderListener {

        /**
         * Set true when recording starts and false when the record state changes.
         */
        public boolean active = false;

        /**
         * Runs when the recording state changes, whatever the flag value. It drops the recorder
         * reference and cancels the pending countdown tick, so no tick reads a recorder that is
         * gone.
         */
        @Override
        public void onRecordStateChanged(boolean recording) {
            active = false;
            voiceRecorder = null;

            timerHandler.removeCallbacks(countdownTask);
        }

        /**
         * Resets the counter and schedules the first tick one second after recording starts.
         */
        @Override
        public void onRecordStart() {
            countdownSeconds = 0;
            active = true;

            timerHandler.postDelayed(countdownTask, 1000);
        }
    }

    // 倒计时任务
    private Runnable countdownTask = new Runnable() {

        // Takes elapsed seconds from the length of the file being written, plus one. For example,
        // 14300 ms gives 14 + 1 = 15, and 59000 ms gives 60, which finishes and sends the clip.
        // From a count of 45 upward, the remaining seconds are shown, so 45 shows "15''". The task
        // then reposts itself each second until the recording finishes.
        @Override
        public void run() {

            countdownSeconds = AudioRecorder.getAudioDuration(voiceRecorder.getFilePath()) / 1000 + 1;

            if (countdownSeconds >= 60) {
                finishVoiceRecording();
            } else {
                if (60 - countdownSeconds <= 15) {
                    voicePopView.showAttention((60 - countdownSeconds) + "''");
                }

                timerHandler.postDelayed(countdownTask, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that the ActionSheets built later pick
        // up this style.
        setTheme(R.style.ActionSheetStyleIOS7);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_detail);

        publishManager = PublishManager.getInstance();
        commentService = CommentManager.getInstance();
        userService = FriendManager.getInstance();

        // A saved state takes priority over the launching intent, so a recreated activity keeps
        // the last publish it held rather than the one it was started with.
        if (savedInstanceState == null) {
            publish = (PublishInfo) getIntent().getSerializableExtra("publish_info");
        } else {
            publish = (PublishInfo) savedInstanceState.getSerializable("publish_info");
        }

        if (publish == null) {
            finish();
        } else if (publish.getType() == 4) {
            Intent intent = new Intent(this, ActivityDetailActivity.class);
            intent.putExtra("publish_info", publish);
            startActivity(intent);
            finish();
        } else {
            // Uses the manager's cached copy with the same id when there is one, and otherwise
            // keeps the object it was given.
            PublishInfo publish = publishManager.getPublish(this.publish.getId());
            if (publish != null) {
                this.publish = publish;
            }

            // Only one analytics event is sent. A parent activity wins over type 3, and every
            // other case counts as a blog view.
            if (this.publish.getParentActivity() != null) {
                EventTracker.trackFunctionUse(this, EventTracker.FunctionType.VIEW_ACTIVITY_SHOW_DETAIL);
            } else if (this.publish.getType() == 3) {
                EventTracker.trackFunctionUse(this, EventTracker.FunctionType.VIEW_VOTE_DETAIL);
            } else {
                EventTracker.trackFunctionUse(this, EventTracker.FunctionType.VIEW_BLOG_DETAIL);
            }

            // initData must run first, because initViews binds the adapter that initData creates.
            initData();
            initViews();

            // Listeners are registered only on this branch. Handler messages for this screen start
            // arriving only from this point on.
            publishManager.addListener(this.publishHandler);
            commentService.addListener(this.commentHandler);
            userService.addListener(userInfoHandler);
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters all three handlers so that manager events stop reaching this activity after
        // it is destroyed.
        publishManager.removeListener(publishHandler);
        commentService.removeListener(commentHandler);
        userService.removeListener(userInfoHandler);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pushes the current publish into the adapter on every resume.
        refreshPublish();

        // A new ShareHelper is made on each resume and set to null in onPause. The share-URL
        // result checks for null, so a result that arrives while paused opens no share dialog.
        shareHelper = new ShareHelper();
        socialService = shareHelper.getShareService(this);

        // For type 3 with vote type 1 the list is redrawn on resume.
        if (publish.getType() == 3 && publish.getVoteType() == 1) {
            commentAdapter.notifyDataSetChanged();
        }

        // Closes a report dialog left open from before the pause.
        if (reportDialog != null && reportDialog.isShowing()) {
            reportDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        shareHelper = null;
        // Leaving the screen stops any audio that is playing. A pending download slot is left in
        // place.
        clearLoadingState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the current publish, including updates from the handlers, under the same key
        // onCreate reads.
        outState.putSerializable("publish_info", publish);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // socialService is set in onResume and may still be null here, so a service is made on
        // demand before the SSO callback is forwarded.
        if (socialService == null) {
            socialService = new ShareHelper().getShareService(this);
        }
        // Only a request code that has a registered SSO handler is forwarded; other results are
        // ignored here.
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    // 初始化数据
    private void initData() {
        sheetListener = new SheetListener();
        // This user id is compared with author ids to choose the menu items, decide between
        // deleting and replying on a row tap, and decide who may delete.
        currentUserId = AccountManager.getInstance().getCurrentUser().getUserId();

        PowerManager manager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on at dim level. The voice button acquires it on press and
        // stopVoiceRecording releases it; it is also given to the playback tracker.
        wakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, logTag);
        imageBrowser = new PhotoPreviewHelper(this);

        playbackListener.setWakeLock(this.wakeLock);

        comments = new ArrayList<Comment>();
        // The adapter gets the shared comments list and the playback tracker, and this activity
        // serves as both its action listener and its comment listener.
        commentAdapter = new CommentAdapter2(this, comments, this.playbackListener);
        commentAdapter.setPublishInfo(this.publish);
        commentAdapter.setActionListener(this);
        commentAdapter.setCommentListener(this);
    }

    /**
     * Called after the publish field is replaced so the adapter draws the new object.
     */
    private void refreshPublish() {
        commentAdapter.setPublishInfo(this.publish);
    }

    // 显示更多菜单
    private void showMoreMenu() {

        // The item ids given below are dispatched by SheetListener: 1 opens the delete flow, 2
        // reports, 3 toggles pinning and 4 confirms the delete.
        ActionSheet.Builder sheet = ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel))
            .setCancelableOnTouchOutside(true);

        // The author gets only delete. The author of the parent activity gets report and delete.
        // Anyone else gets only report.
        boolean isAuthor = publish.getAuthor() != null && publish.getAuthor().getUserId() == currentUserId;
        PublishInfo parentActivity = publish.getParentActivity();
        boolean isAdmin = parentActivity != null && parentActivity.getAuthor() != null &&
            parentActivity.getAuthor().getUserId() == currentUserId;

        if (isAuthor) {
            ActionSheetItem deleteItem = new ActionSheetItem(getString(R.string.common_delete), 1);
            sheet.setItems(new ActionSheetItem[]{deleteItem});
        } else if (isAdmin) {
            ActionSheetItem reportItem = new ActionSheetItem(getString(R.string.publish_detail_menu_report_publish), 2);
            ActionSheetItem deleteItem = new ActionSheetItem(getString(R.string.common_delete), 1);
            sheet.setItems(new ActionSheetItem[]{reportItem, deleteItem});
        } else {
            ActionSheetItem reportItem = new ActionSheetItem(getString(R.string.publish_detail_menu_report_publish), 2);
            sheet.setItems(new ActionSheetItem[]{reportItem});
        }

        sheet.setListener(sheetListener).show();
    }

    private void showNoticeMenu() {

        String topText = null;

        // The label offers pinning when toTop is 0, and cancelling the pin for any other value.
        if (publish.getToTop() == 0) {
            topText = getString(R.string.notice_show_top);
        } else {
            topText = getString(R.string.activity_show_notice_cancel_top);
        }

        boolean isAuthor = publish.getAuthor() != null && publish.getAuthor().getUserId() == currentUserId;
        PublishInfo parentActivity = publish.getParentActivity();
        boolean isAdmin = parentActivity != null && parentActivity.getAuthor() != null &&
            parentActivity.getAuthor().getUserId() == currentUserId;

        ActionSheet.Builder sheet = ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel))
            .setCancelableOnTouchOutside(true);

        // For notice menus the author gets the pin toggle plus delete, while the admin and
        // other-user choices match showMoreMenu.
        if (isAuthor) {
            ActionSheetItem topItem = new ActionSheetItem(topText, 3);
            ActionSheetItem deleteItem = new ActionSheetItem(getString(R.string.common_delete), 1);
            sheet.setItems(new ActionSheetItem[]{topItem, deleteItem});
        } else if (isAdmin) {
            ActionSheetItem reportItem = new ActionSheetItem(getString(R.string.publish_detail_menu_report_publish), 2);
            ActionSheetItem deleteItem = new ActionSheetItem(getString(R.string.common_delete), 1);
            sheet.setItems(new ActionSheetItem[]{reportItem, deleteItem});
        } else {
            ActionSheetItem reportItem = new ActionSheetItem(getString(R.string.publish_detail_menu_report_publish), 2);
            sheet.setItems(new ActionSheetItem[]{reportItem});
        }

        sheet.setListener(sheetListener).show();
    }

    //动态通知删除对话框
    private void showDeleteSheet() {

        // The confirmation text depends on the type: type 3 and type 5 have their own strings, and
        // all other types use the log text. The single item uses id 4, which leads to
        // deletePublish.
        String deleteAlertInfo = getString(R.string.alert_delete_publish_log);
        if (publish.getType() == 3) {
            deleteAlertInfo = getString(R.string.alert_delete_publish_vote);
        } else if (publish.getType() == 5) {
            deleteAlertInfo = getString(R.string.alert_delete_activity_notice);
        }

        if (deleteAlertInfo != null) {
            ActionSheetItem[] publicItems = new ActionSheetItem[]{
                new ActionSheetItem(deleteAlertInfo, 4, getResources().getColor(R.color.main_theme_orange_color))
            };

            ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel)).setItems(publicItems)
                .setCancelableOnTouchOutside(true).setListener(sheetListener).show();
        }
    }

    //删除话题
    private void deletePublish() {
        // Deletes with a null reason. This path is reached from the confirmation sheet, as opposed
        // to the reason dialog.
        showLoading();      // 执行删除任务
        publishManager.deletePublish(publish, null);
    }

    //删除话题原因对话框
    private void showDeleteReasonDialog() {
        // Used when the user is the parent activity's author but not the publish's author. The
        // reason is required and capped at 3000 bytes.
        View view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);

        ((TextView) view.findViewById(R.id.report_dialog_title)).setText(R.string.title_delete_show_reason);
        final BytesLimitEditText editText = (BytesLimitEditText) view.findViewById(R.id.report_dialog_edit_text);
        editText.setHint(R.string.hint_info_input_delete_reason);
        editText.setMaxBytes(3000);

        final ReportDialog dialog = new ReportDialog(this, 1, view);
        dialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty or whitespace-only input keeps the dialog open and shows a toast. The
                // trimmed text is sent as the reason.
                if (editText != null && !TextUtils.isEmpty(editText.getText().toString().trim())) {
                    dialog.dismiss();
                    showLoading();
                    publishManager.deletePublish(publish, editText.getText().toString().trim());
                } else {
                    ToastUtils.showToast(R.string.alert_info_delete_reason_required);
                }
            }
        });

        dialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissReportDialog(dialog);
            }
        });

        dialog.setCancelable(true);
        // The window stops resizing for the keyboard while the dialog is open. Only
        // dismissReportDialog sets ADJUST_RESIZE back, and here the cancel button goes through it
        // while OK calls dismiss directly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
    }

    // 初始化视图
    private void initViews() {

        backButton = (Button) this.findViewById(R.id.publish_detail_back_btn);
        backButton.setOnClickListener(this);

        moreButton = (ImageView) this.findViewById(R.id.publish_detail_more_btn);
        moreButton.setOnClickListener(this);

        titleView = (TextView) this.findViewById(R.id.publish_detail_title_tv);

        // Uses the same list for pull-down refresh and pull-up paging. Paging is turned on later
        // by the comment list handler.
        refreshList = (PullToRefreshListView) this.findViewById(R.id.publish_detail_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(refreshList, this);
        RefreshLabelHelper.setPullUpLabels(refreshList, this);
        // 下拉刷新
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Pull events go to onPullDownToRefresh and onPullUpToRefresh.
        refreshList.setOnRefreshListener(this);
        // 列表内容
        listView = refreshList.getRefreshableView();
        // The adapter shares the comments list, and row ids from it are used as indexes into that
        // list in onItemClick.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnItemClickListener(this);
        listView.setAdapter(commentAdapter);

        replyLayout = findViewById(R.id.publish_detail_comment_reply_layout);
        replyToText = (TextView) findViewById(R.id.tv_publish_detail_comment_reply_to);
        // The cancel icon beside the reply label drops the reply target.
        findViewById(R.id.iv_publish_detail_comment_reply_cancle).setOnClickListener(this);

        inputModeButton = (ImageView) this.findViewById(R.id.publish_detail_comment_keyboard_btn);
        inputModeButton.setOnClickListener(this);
        voiceButton = (TextView) this.findViewById(R.id.publish_detail_comment_send_voice_layout);
        // Recording is driven by raw touch events and not by clicks, so press and release map to
        // start and finish.
        voiceButton.setOnTouchListener(this.voiceTouchListener);
        voicePopView = (VoiceRecordPopView) this.findViewById(R.id.publish_detail_comment_popup_voice_layout);

        sendButton = (TextView) this.findViewById(R.id.publish_detail_comment_send_btn);
        // Stays disabled until commentWatcher sees text that is not only whitespace.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);

        textInputLayout = (RelativeLayout) this.findViewById(R.id.publish_text_comment_layout);
        commentEdit = (BytesLimitEditText) this.findViewById(R.id.publish_detail_comment_content_et);
        // Text comments are capped at 720 bytes, the same cap as the report text.
        commentEdit.setMaxBytes(720);
        commentEdit.addTextChangedListener(this.commentWatcher);

        // Text input is shown first, which also sets the toggle icon to the voice one.
        showTextInput();

        // The title is picked by type. Type 5 is set again below, so it ends up with the notice
        // title.
        if (publish.getType() == 3) {
            titleView.setText(R.string.publish_detail_vote_title);
        } else if (publish.getType() == 5) {
            titleView.setText(R.string.activity_show_title);
        } else {
            titleView.setText(R.string.publish_detail_log_title);
        }

        // Starts the list refresh through the helper, with this activity passed in as the refresh
        // listener.
        PullToRefreshHelper.startRefresh(refreshList, this);

        if (5 == publish.getType()) {
            titleView.setText(getString(R.string.activity_show_notice_title));
        }
    }

    //  下拉刷新
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down reloads the publish detail and the first comment page. The null cursor marks
        // it as a fresh load, and the list handler then clears the old rows.
        publishManager.getPublishDetail(publish);

        commentService.loadPublishComments(publish.getId(), (String) null);
    }

    // 上拉加载更多
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-up asks for the page after nextPageCursor. It is only offered while the mode is
        // BOTH.
        commentService.loadPublishComments(publish.getId(), nextPageCursor);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.publish_detail_back_btn:      // 返回
                finish();
                break;
            case R.id.publish_detail_more_btn:      // 更多按钮
                onMoreClicked();
                break;
            case R.id.iv_publish_detail_comment_reply_cancle:
                clearReplyTarget();
                break;
            case R.id.publish_detail_comment_keyboard_btn:
                // Swaps between text and voice input based on whether the text area is visible
                // now.
                if (textInputLayout.getVisibility() != View.VISIBLE) {
                    showTextInput();
                } else {
                    showVoiceInput();
                }
                break;
            case R.id.publish_detail_comment_send_btn:
                sendComment();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Header or footer rows report a negative id and are ignored. Other ids are taken as
        // indexes into comments.
        if (id < 0) {
            return;
        }

        Comment comment = comments.get((int) id);
        // Tapping a comment by the author already being replied to does nothing. Tapping your own
        // comment offers to delete it, and tapping anyone else's makes it the reply target.
        if (replyTarget == null || comment.getAuthor().getId() != replyTarget.getAuthor().getId()) {
            hideKeyboard();
            if (comment.getAuthor().getId() == currentUserId) {
                showDeleteCommentDialog(comment);
            } else {
                setReplyTarget(comment);
            }
        }
    }

    // 更多菜单点击
    private void onMoreClicked() {
        hideKeyboard();

        // Types 2 and 3 use the general menu and type 5 uses the notice menu. For any other type
        // the more button does nothing.
        int type = this.publish.getType();

        switch (type) {
            case 2:
            case 3:
                showMoreMenu();
                break;
            case 5:
                showNoticeMenu();
                break;
            default:
                break;
        }
    }

    // 显示文本输入
    private void showTextInput() {

        // The toggle icon shows the mode the user would switch to, not the current one.
        inputModeButton.setImageResource(R.drawable.btn_chat_msg_voice);
        textInputLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.GONE);
    }

    // 显示语音输入
    private void showVoiceInput() {

        // The keyboard is hidden before the text area goes away, so it does not stay open over the
        // voice button.
        hideKeyboard();

        inputModeButton.setImageResource(R.drawable.btn_chat_msg_tab);
        textInputLayout.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);
    }

    private void setReplyTarget(Comment target) {

        // The reply bar is shown even when the target has no author; the label is then set to
        // null.
        replyTarget = target;
        replyLayout.setVisibility(View.VISIBLE);

        String replyToInfo = null;
        if (replyTarget != null && replyTarget.getAuthor() != null) {
            // The friend cache's copy is preferred for the display name, with a UserInfo built
            // from the comment's author as the fallback.
            UserInfo userInfo = new UserInfo(replyTarget.getAuthor());

            UserInfo friendInfo = FriendManager.getInstance().getUserInfo(userInfo.getUserId());
            userInfo = friendInfo != null ? friendInfo : userInfo;

            replyToInfo = String.format(getString(R.string.evaluation_reply_formate_reply_A), userInfo.getDisplayName());
        }

        replyToText.setText(replyToInfo);
    }

    private void clearReplyTarget() {

        // Resets the reply state, so later comments go to the publish itself.
        replyTarget = null;
        replyLayout.setVisibility(View.GONE);
        replyToText.setText("");
    }

    // 语音按钮按下
    private void setVoiceButtonPressed() {

        // Changes the button's look while it is held; resetVoiceButton undoes each of these three
        // changes.
        voiceButton.setPressed(true);
        voiceButton.setText(R.string.release_voice);
        voiceButton.setTextColor(Color.WHITE);
    }

    // 语音按钮恢复
    private void resetVoiceButton() {

        voiceButton.setPressed(false);
        voiceButton.setText(R.string.btn_title_add_voice_comment);
        voiceButton.setTextColor(Color.BLACK);
    }

    // 重置录音界面
    private void stopVoiceRecording() {

        // Only releases the wake lock and resets the recording UI. Stopping the recorder is left
        // to the callers.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        resetVoiceButton();
        voicePopView.setVisibility(View.INVISIBLE);
        voicePopView.hideAttention();
    }

    // 取消录音
    private void cancelVoiceRecording() {

        // Stops the recorder without sending the clip.
        stopVoiceRecording();

        if (this.voiceRecorder != null) {
            this.voiceRecorder.stop();
        }
    }

    // 完成录音
    private void finishVoiceRecording() {

        // If the recorder already ended through its callback, voiceRecorder is null and nothing is
        // sent.
        stopVoiceRecording();

        if (this.voiceRecorder != null) {

            String filePath = this.voiceRecorder.stop();
            int audioDuration = AudioRecorder.getAudioDuration(filePath);

            // Together the two tests mean a length under 500 ms. For 450 ms, 450/1000 is 0 and
            // 450%1000 is below 500, so the file is deleted. For 1200 ms, 1200/1000 is 1, so the
            // clip is sent.
            if (audioDuration / 1000 == 0 && audioDuration % 1000 < 500) {
                ToastUtils.showToast(getString(R.string.alert_audio_too_short));
                // A failed delete is only printed and does not stop the too-short toast flow.
                try {
                    new File(filePath).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                sendVoiceComment(filePath);
            }
        }
    }

    // 语音触发
    private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning false on ACTION_DOWN means this touch sequence sends no further events
            // here.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Recording needs external storage and free space, and each check fails early
                    // with its own toast.
                    if (!FileUtils.isExternalStorageAvailable()) {
                        ToastUtils.showToast(R.string.alert_send_voice_without_sdcard);
                        return false;
                    }

                    if (!FileUtils.hasFreeSpace(1)) {
                        ToastUtils.showToast(R.string.alert_sdcrad_free_size_not_enought);
                        return false;
                    }

                    v.setPressed(true);

                    // The wake lock is taken before recording starts and released in
                    // stopVoiceRecording or in the failure branch below.
                    wakeLock.acquire();

                    // Stops any audio that is playing so it does not end up in the recording.
                    clearLoadingState();

                    setVoiceButtonPressed();

                    // 显示录音遮罩
                    voicePopView.setVisibility(View.VISIBLE);
                    // The overlay starts with the normal hint, and ACTION_MOVE switches it to the
                    // cancel hint.
                    voicePopView.updateCancelHint(false);
                    voicePopView.startAnimation();
                    voicePopView.stopAnimation();

                    // 开始录音
                    voiceRecorder = AudioRecorder.start(recordCallback, 60 * 1000);

                    // AudioRecorder.start returned null, so this branch undoes the same UI and
                    // wake lock state as stopVoiceRecording and ignores the rest of the gesture.
                    if (voiceRecorder == null) {
                        v.setPressed(false);

                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }

                        resetVoiceButton();
                        voicePopView.setVisibility(View.INVISIBLE);
                        voicePopView.hideAttention();

                        return false;
                    }

                    // Returning true keeps the MOVE and UP events for this gesture coming to this
                    // listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);

                    // A negative y means the finger was released above the button, which discards
                    // the clip instead of sending it.
                    if (event.getY() < 0) {
                        cancelVoiceRecording();
                    } else {
                        finishVoiceRecording();
                    }

                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Updates the hint as the finger crosses the button's top edge, matching the
                    // cancel rule used on release.
                    if (event.getY() < 0) {
                        voicePopView.updateCancelHint(true);
                    } else {
                        voicePopView.updateCancelHint(false);
                    }
                    return true;
                default:
                    // Any other action, such as the system cancelling the gesture, discards the
                    // recording.
                    cancelVoiceRecording();
                    return false;
            }
        }
    };

    // 文本监听
    private TextWatcher commentWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The send button is enabled only when the trimmed text is not empty.
            if (s.toString().trim().length() > 0) {
                sendButton.setEnabled(true);
            } else {
                sendButton.setEnabled(false);
            }
        }
    };

    // 收起焦点
    private void focusTitleView() {

        // Moving focus to the title takes it away from the comment field once the keyboard is
        // hidden.
        hideKeyboard();

        titleView.requestFocus();
    }

    // 发送评论
    private void sendComment() {

        // An empty or whitespace-only field sends nothing and keeps the reply target, but the
        // field is still cleared.
        String content = commentEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(content)) {
            // The reply target is read before clearReplyTarget resets it, so this comment still
            // carries it.
            commentService.sendTextComment(content, publish, this.replyTarget);
            focusTitleView();
            clearReplyTarget();
        }

        commentEdit.setText("");
    }

    // 发送语音评论
    private void sendVoiceComment(String path) {

        // The recorded file path is handed to the comment manager. The reply target is cleared
        // afterwards, as on the text path.
        commentService.sendAudioComment(path, publish, this.replyTarget);

        // 复位评论标识
        clearReplyTarget();
        commentEdit.setText("");
    }

    private void clearLoadingState() {

        // Only stops playback and clears playingSlot; a pending download in downloadSlot is left
        // alone.
        if (this.playbackListener.isPlaying()) {
            this.audioPlayer.stop();
            this.playingSlot.value = null;
        }
    }

    // 播放
    private void playAudio(PublishInfo publish, Comment comment) {

        // Works as a toggle. Tapping the item that is playing stops it, and tapping the item whose
        // download is pending cancels the play it was waiting for. Otherwise it plays the local
        // file, or it starts a download and records the item in downloadSlot so a handler plays it
        // on success.
        LogManager.info(logTag, "Play audio...");

        String currentPlayUrl = null;

        // The path is kept before playback stops so the stop-only case below can be detected.
        if (playbackListener.isPlaying()) {
            LogManager.info(logTag, "Stop current audio: " + playbackListener.getAudioPath());
            currentPlayUrl = playbackListener.getAudioPath();
            clearLoadingState();
        }

        String newAudioUrl = null;

        // If both arguments are given the publish audio wins. The callers pass only one of them.
        if (publish != null && publish.getAudio() != null) {
            newAudioUrl = publish.getAudio().getLocalUrl();
        } else if (comment != null && comment.getAudio() != null) {
            newAudioUrl = comment.getAudio().getLocalUrl();
        }

        // 切换到停止
        if (currentPlayUrl != null && currentPlayUrl.equalsIgnoreCase(newAudioUrl)) {
            // The same local path was playing, so this tap only stops it.
            LogManager.info(logTag, "Stop audio.");
            return;
        }

        // 暂停下载任务
        synchronized (downloadSlot) {
            // Any pending download marker is cleared on every tap, so only the item tapped last
            // can start when its download finishes.
            if (downloadSlot.value != null) {

                Object toPlay = downloadSlot.value;
                downloadSlot.value = null;        // 清空标识
                // A comment's download is recognised by the URL of its first media file, and a
                // publish's by its audio URL. A match means this tap only cancels the pending
                // play.
                if (comment != null && toPlay instanceof Comment &&
                    ((Comment) toPlay).getMedia_files().get(0).getUrl()
                        .equalsIgnoreCase(comment.getMedia_files().get(0).getUrl())) {
                    // 停止下载。
                    LogManager.info(logTag, "Stop play downloading comment.");
                    return;
                } else if (publish != null && toPlay instanceof PublishInfo &&
                    ((PublishInfo) toPlay).getAudio().getUrl().equalsIgnoreCase(publish.getAudio().getUrl())) {
                    LogManager.info(logTag, "Stop play downloading publish audio.");
                    return;
                }
            }
        }

        // 播放本地文件
        if (FileUtils.isFileExists(newAudioUrl)) {

            // The item is stored in playingSlot so that list and detail refreshes can keep the
            // local path and the playing state.
            LogManager.info(logTag, "Start play audio. " + newAudioUrl);

            if (publish != null) {
                playingSlot.value = publish;
            } else if (comment != null) {
                playingSlot.value = comment;
            }

            audioPlayer.play(newAudioUrl, playbackListener);
        } else {

            // There is no local file, so the item goes into downloadSlot and its audio is
            // requested. The 600005 or 300010 handler plays it when the request succeeds.
            synchronized (downloadSlot) {
                if (comment != null) {
                    LogManager.info(logTag, "Start download voice comment.");
                    downloadSlot.value = comment;
                    commentService.uploadAndSendComment(comment);
                } else if (publish != null) {
                    LogManager.info(logTag, "Start download publish audio.");
                    downloadSlot.value = publish;
                    publishManager.downloadPublishMedia(publish);
                }
            }
        }
    }

    // 评论语音点击
    @Override
    public void onComment(Comment comment) {
        // Audio taps on comment rows come here with no publish, so playAudio takes the comment
        // path.
        LogManager.info(logTag, "Play comment: " + comment.getId());
        this.playAudio(null, comment);
    }

    // 动态语音点击
    @Override
    public void onItemClick2(int type, PublishInfo publishInfo) {
        // A tap on the publish audio passes no comment, so playAudio uses the publish audio.
        this.playAudio(publishInfo, null);
    }

    // 图片点击
    @Override
    public void onImageClick(int type, PublishInfo publish, int selectedIndex) {

        // The preview opens at the tapped index. A publish with no images opens nothing.
        ArrayList<WZMediaFile> allImages = publish.getAllImages();

        if (allImages != null && !allImages.isEmpty()) {
            imageBrowser.previewPhotos(allImages, selectedIndex);
        }
    }

    // 热度点击
    @Override
    public void onLikeClick(PublishListItemView itemView, int index, PublishInfo publishInfo) {
        // Sends the opposite of the current liked state. The handlers only redraw the list when
        // the result arrives.
        this.commentService.likePublish(!publishInfo.isLiked(), publishInfo);
    }

    // 评论点击
    @Override
    public void onCommentClick(PublishListItemView itemView, int index, PublishInfo publishInfo) {
    }

    // 分享点击
    @Override
    public void onShareClick(PublishListItemView itemView, int index, PublishInfo publishInfo) {

        // The loading indicator stays until a share-URL result for this publish arrives.
        showLoading();

        publishManager.getShareUrl(publishInfo);
    }

    // 删除点击
    @Override
    public void onDeleteClick(int itemIndex, PublishInfo publishInfo) {
    }

    // 重发点击
    @Override
    public void onResendClick(int itemIndex, PublishInfo publishInfo) {
    }

    // 更多点击
    @Override
    public void onMoreClick(int itemIndex, PublishInfo publishInfo) {
    }

    // 展开点击
    @Override
    public void onTextExpandChanged(boolean expanded, int itemIndex, PublishInfo publishInfo) {
    }

    @Override
    public void onVoiceAction(int type, PublishInfo publish) {
    }

    /**
     * The dialog can only be closed with its buttons. Yes shows loading and deletes the comment,
     * and the 600011 or 600012 handler hides the loading again.
     */
    public void showDeleteCommentDialog(final Comment comment) {

        new WzAlertDialog.WzAlertDialogBuilder(this)
            .setMessage(getString(R.string.alert_publish_comment_delete_info)).setCancelable(false)
            .setTitleHidden(true)
            .setLeftButtonRes(R.string.common_yes, new WzAlertDialog.AlertButtonListener() {
                @Override
                public void onClick(Dialog dialog, View view) {
                    dialog.dismiss();

                    if (comment != null) {
                        showLoading();
                        commentService.deleteComment(comment);
                    }
                }
            }).setRightButtonRes(R.string.common_no, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
            }
        }).show();
    }

    // 举报对话框
    private void showReportDialog() {

        // The dialog is kept in a field so onResume can close it and the OK listener can reach it.
        View view = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);

        final BytesLimitEditText editText = (BytesLimitEditText) view.findViewById(R.id.report_dialog_edit_text);
        editText.setMaxBytes(720);

        reportDialog = new ReportDialog(this, 1, view);
        reportDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty or whitespace-only text keeps the dialog open and shows a toast. The
                // trimmed text is only used for this check; the report sends the text as entered.
                if (editText != null && !TextUtils.isEmpty(editText.getText().toString().trim())) {
                    showLoading();
                    publishManager.reportPublish(editText.getText().toString(), publish.getId());
                    reportDialog.dismiss();
                } else {
                    ToastUtils.showToast(R.string.alert_info_report_empty);
                }
            }
        });

        reportDialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissReportDialog(reportDialog);
            }
        });

        reportDialog.setCancelable(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        reportDialog.show();
    }

    // 关闭举报弹窗
    public void dismissReportDialog(ReportDialog dialog) {
        // Sets the keyboard mode back to ADJUST_RESIZE, undoing what the dialog-showing methods
        // set, and hides the keyboard.
        dialog.dismiss();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideKeyboard();
    }

    @Override
    public void onVoteSubmit(PublishInfo publishInfo, ArrayList<WZVoteOption> selectedOptions) {
        // The loading indicator is hidden by the vote success or failure handler.
        showLoading();
        publishManager.sendVote(publishInfo, selectedOptions);
    }

    // 显示删除通知
    private void showDeleteNotice() {

        // Shown only when the publish has a status comment. Once shown the bar stays visible and
        // opens the deleted-detail screen with the current publish.
        String statusComment = publish.getStatusComment();

        if (!TextUtils.isEmpty(statusComment)) {

            String content = String.format(getString(R.string.activity_deleted_show_reason_format), statusComment);

            LinearLayout layout = (LinearLayout) findViewById(R.id.rl_publish_detail_delete_notice);
            layout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_publish_detail_delete_notice)).setText(content);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PublishDetailActivity.this, ActivityShowDeletedDetail.class);
                    intent.putExtra("delete_show", publish);
                    startActivity(intent);
                }
            });
        }
    }

    // 发布操作监听
    private Handler publishHandler = new Handler() {

        // Most cases compare the incoming publish id with the current one and ignore other
        // publishes' events. The pin, operation-failed and unmatched codes do nothing or only hide
        // the loading.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 300026: {      // 投票成功
                    dismissLoading();

                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo publishInfo = (PublishInfo) msg.obj;
                        // On a matching vote the publish is replaced by the returned object and
                        // its voted count is raised by one here, for example from 7 to 8, before
                        // the list is redrawn.
                        if (publishInfo.getId() == publish.getId()) {
                            publish = publishInfo;

                            int voteCount = publish.getVotedCount() + 1;
                            publish.setVotedCount(voteCount);

                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 300010: {      // 动态语音下载成功

                    // The download result only starts playback if downloadSlot still holds a
                    // publish with this id. If the user cancelled, or tapped something else in
                    // between, the slot no longer matches and nothing plays.
                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo publishInfo = (PublishInfo) msg.obj;
                        synchronized (downloadSlot) {
                            if (downloadSlot.value != null && downloadSlot.value instanceof PublishInfo) {
                                PublishInfo toPlay = (PublishInfo) downloadSlot.value;
                                if (toPlay.getId() == publishInfo.getId()) {

                                    LogManager.info(logTag, "Play publish audio after download success");

                                    // 清空下载标识
                                    downloadSlot.value = null;
                                    // 播放标识
                                    playingSlot.value = toPlay;
                                    audioPlayer.play(toPlay.getAudio().getLocalUrl(), playbackListener);
                                }
                            }
                        }
                    }
                }
                break;
                case 300011: {      // 动态语音下载失败

                    // A failed download clears the slot only when it still points at this publish;
                    // no message is shown.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publishInfo = (PublishInfo) bundle.get("publish");
                        synchronized (downloadSlot) {
                            if (downloadSlot.value != null && downloadSlot.value instanceof PublishInfo) {
                                PublishInfo toPlay = (PublishInfo) downloadSlot.value;
                                if (toPlay.getId() == publishInfo.getId()) {
                                    LogManager.info(logTag, "Publish audio download failed");
                                    // 清除下载标识
                                    downloadSlot.value = null;
                                }
                            }
                        }
                    }
                }
                break;
                case 300008:        // 删除动态成功
                    dismissLoading();

                    // This screen closes only when the deleted publish is the one on screen.
                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo publishInfo = (PublishInfo) msg.obj;

                        if (publish.getId() == publishInfo.getId()) {
                            finish();
                        }
                    }
                    break;
                case 300009:        //删除动态失败
                    dismissLoading();
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publishInfo = (PublishInfo) bundle.get("publish");
                        // The error code from the bundle picks the message, with the generic
                        // delete failure as the fallback.
                        if (publishInfo != null && publishInfo.getId() == publish.getId()) {
                            int errorCode = bundle.getInt("publish_error");
                            DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                PublishDetailActivity.this);

                            ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_delete_publish_failed));
                        }
                    }
                    break;
                case 300028: {      // 获取分享链接成功

                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo info = (PublishInfo) bundle.getSerializable("publish");

                        // Loading is hidden only for this publish. The dialog opens only when the
                        // screen is resumed and the URL is not empty.
                        if (info != null && publish.getId() == info.getId()) {
                            dismissLoading();

                            if (shareHelper != null) {
                                String shareUrl = bundle.getString("publish_share_url");
                                if (!TextUtils.isEmpty(shareUrl)) {
                                    shareHelper.showShareDialog(new PublishShareObject(info,
                                        AccountManager.getInstance().getCurrentUser()), PublishDetailActivity.this,
                                        shareUrl);
                                }
                            }
                        }
                    }
                }
                break;
                case 300029: {      // 获取分享链接失败

                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo info = (PublishInfo) bundle.getSerializable("publish");

                        if (info != null && publish.getId() == info.getId()) {
                            dismissLoading();

                            // The failure toast reports a missing connection first, and otherwise
                            // a generic share failure.
                            if (!NetworkUtils.isNetworkConnected(PublishDetailActivity.this)) {
                                ToastUtils.showToast(R.string.common_no_internet);
                            } else {
                                ToastUtils.showToast(R.string.alert_share_failed);
                            }
                        }
                    }
                }
                break;
                case 300012: {      // 获取动态详情成功

                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo publishInfo = (PublishInfo) msg.obj;

                        // The fresh detail object would lose the local path of the publish audio
                        // now playing, so the path is copied across before the field is replaced.
                        if (publish.getId() == publishInfo.getId()) {
                            // 检查是否当前状态是否播放
                            Object playingPublish = playingSlot.value;
                            if (playbackListener.isPlaying() && playingPublish != null &&
                                playingPublish instanceof PublishInfo) {
                                PublishInfo toPlay = (PublishInfo) playingPublish;
                                publishInfo.getAudio().setLocalUrl(toPlay.getAudio().getLocalUrl());
                            }

                            if (publishInfo != null) {
                                publish = publishInfo;
                                // The adapter gets the new object, the list is redrawn and the
                                // delete notice bar is updated.
                                refreshPublish();

                                commentAdapter.notifyDataSetChanged();

                                showDeleteNotice();
                            }
                        }
                    }
                }
                break;
                case 300027: {      // 投票失败
                    dismissLoading();

                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publishInfo = (PublishInfo) bundle.get("publish");
                        // The voted option ids on the returned object are cleared so the failed
                        // choice no longer shows as voted.
                        if (publishInfo.getId() == publish.getId()) {

                            // 清空投票缓存
                            if (publishInfo.getVotedOptionsIds() != null) {
                                publishInfo.getVotedOptionsIds().clear();
                            }

                            int errorCode = bundle.getInt("publish_error");
                            // Error 1000004 has its own message. Other codes go through
                            // DefaultErrorInfo with a generic vote failure fallback.
                            if (errorCode == 1000004) {
                                ToastUtils.showToast(
                                    getResources().getString(R.string.alert_vote_only_one));
                            } else {
                                DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                    PublishDetailActivity.this);
                                ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_vote_failed));
                            }
                        }
                    }
                }
                break;
                case 300038:        // 重新获取动态详情
                    if (msg.obj instanceof PublishInfo) {
                        dismissLoading();

                        // Fetches the detail again for a matching publish; its result comes back
                        // as 300012.
                        if (((PublishInfo) msg.obj).getId() == publish.getId()) {
                            publishManager.getPublishDetail(publish);
                        }
                    }
                    break;
                case 300039:        // 操作失败
                    dismissLoading();
                    // Shows a generic error toast for any publish, with no id check.
                    ToastUtils.showToast(R.string.alert_error_info_unknow_error);
                    break;
                case 300041:          //举报动态成功
                    if (msg.obj instanceof Long) {
                        Long publishId = (Long) msg.obj;
                        // The boxed id is unboxed for the comparison with the current publish id.
                        if (publishId == publish.getId()) {
                            dismissLoading();

                            // The confirmation dialog is shown only while isActivityRegistered
                            // returns true, so no dialog is built for a screen that is not
                            // registered.
                            if (isActivityRegistered()) {
                                View view = LayoutInflater.from(PublishDetailActivity.this).inflate(
                                    R.layout.report_done_dialog, null);
                                ReportDialog dialog = new ReportDialog(PublishDetailActivity.this,
                                    2, view);
                                dialog.setCancelable(true);
                                dialog.show();
                            }
                        }
                    }
                    break;
                case 300042:           //举报动态失败
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        // A bundle with no id gives -1 and is ignored.
                        long publishId = bundle.getLong("publish_id", -1);
                        if (publishId == publish.getId()) {
                            dismissLoading();

                            if (isActivityRegistered()) {
                                int errorCode = bundle.getInt("publish_error", -1);
                                DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                    PublishDetailActivity.this);
                                ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_send_report_failed));
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    // 评论操作监听
    private Handler commentHandler = new Handler() {

        // Each case checks the publish or comment against the current screen, except comment send
        // failure, download failure toasts, comment delete and user info updates.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 600001: {      // 发表评论成功
                    if (msg.obj instanceof Comment) {
                        Comment comment = (Comment) msg.obj;
                        // Only comments whose object type is 0 and whose object id is this publish
                        // are inserted. They go to the top of the list, and the local comment
                        // count goes up by one.
                        if (comment.getObject_type() == 0 && comment.getObject_id() == publish.getId()) {
                            comments.add(0, comment);
                            publish.setCommentCount(publish.getCommentCount() + 1);
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 600002: {      // 发表评论失败

                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        int errorCode = bundle.getInt("error_code");
                        // Code 404 gets its own message for a comment that failed to post. Other
                        // codes use DefaultErrorInfo.
                        if (errorCode == 404) {
                            ToastUtils.showToast(R.string.alert_create_comment_failed_content_delete);
                        } else {
                            ToastUtils.showToast(
                                new DefaultErrorInfo(errorCode, PublishDetailActivity.this).getErrorMessage(
                                    R.string.alert_create_comment_failed));
                        }
                    }
                }
                break;
                case 600003: {      // 获取评论列表成功
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        long publishId = bundle.getLong("publish_id", -1);

                        // This break leaves the switch, so a page for another publish changes
                        // nothing here, not even the refresh spinner.
                        if (publishId != publish.getId()) {
                            break;
                        }

                        refreshList.onRefreshComplete();
                        CommentListResponse response = (CommentListResponse) bundle.getSerializable("comments_respones");
                        // A fresh load replaces the rows and a paged load appends them. A missing
                        // flag counts as a fresh load.
                        boolean refresh = bundle.getBoolean("comments_refresh", true);
                        if (refresh) {
                            comments.clear();
                        }

                        nextPageCursor = response.getPage().getNext();
                        ArrayList<Comment> responseComments = response.getData();
                        if (responseComments != null && !responseComments.isEmpty()) {
                            comments.addAll(response.getData());
                        }
                        commentAdapter.notifyDataSetChanged();

                        // No cursor means no further pages, so pull-up is turned off; a cursor
                        // turns on both directions.
                        if (TextUtils.isEmpty(nextPageCursor)) {
                            refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            refreshList.setMode(PullToRefreshBase.Mode.BOTH);
                        }

                        // If the comment now playing is still in the new list, its local path is
                        // copied into the new object and playback goes on. If it is gone, for
                        // example deleted elsewhere, playback is stopped.
                        boolean shouldStop = true;
                        Object commentToPlay = playingSlot.value;
                        if (playbackListener.isPlaying() && commentToPlay != null &&
                                (commentToPlay instanceof Comment)) {
                            Comment playing = (Comment) commentToPlay;
                            synchronized (comments) {
                                for (Comment comment : comments) {
                                    if (comment.getId() == playing.getId()) {
                                        comment.getAudio().setLocalUrl(
                                                playing.getAudio().getLocalUrl());
                                        shouldStop = false;
                                    }
                                }
                            }

                            if (shouldStop) {
                                clearLoadingState();
                            }
                        }
                    }
                }
                break;
                case 600004: {      // 获取评论列表失败

                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        long publishId = bundle.getLong("publish_id", -1);
                        if (publishId == publish.getId()) {
                            int errorCode = bundle.getInt("error_code");
                            // Only error 20000001 shows a toast; every matching failure still ends
                            // the refresh spinner.
                            if (errorCode == 20000001) {
                                ToastUtils.showToast(getString(R.string.common_no_internet));
                            }
                            refreshList.onRefreshComplete();
                        }
                    }
                }
                break;
                case 600005: {      // 语音评论下载成功

                    if (msg.obj instanceof Comment) {
                        Comment download = (Comment) msg.obj;

                        LogManager.info(logTag, "Voice comment download success. id: " + download.getId());

                        // The downloaded comment replaces the first row whose first media URL
                        // matches. Rows with no media files are skipped.
                        for (int i = 0; i < comments.size(); i++) {
                            Comment comment = comments.get(i);
                            if (comment.getMedia_files() == null || comment.getMedia_files().size() <= 0) {
                                continue;
                            }
                            WZMediaFile audio = comment.getMedia_files().get(0);
                            if (audio.getUrl().equals(download.getMedia_files().get(0).getUrl())) {
                                comments.set(i, download);
                                break;
                            }
                        }

                        // 检测是否需要播放评论
                        synchronized (downloadSlot) {
                            // It plays only if this comment is still the pending one in
                            // downloadSlot and has audio; a cancelled or replaced request just
                            // leaves the updated row.
                            if (downloadSlot.value != null && downloadSlot.value instanceof Comment) {

                                Comment toPlay = (Comment) downloadSlot.value;
                                final WZMediaFile audio = toPlay.getAudio();

                                if (toPlay.getId() == download.getId() && audio != null) {
                                    final String path = audio.getLocalUrl();
                                    LogManager.info(logTag, "Play voice comment after download success. " + path);

                                    downloadSlot.value = null;
                                    playingSlot.value = download;
                                    audioPlayer.play(path, playbackListener);
                                }
                            }
                        }
                    }
                }
                break;
                case 600006: {      // 语音评论下载失败
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        Comment comment = (Comment) bundle.getSerializable("comment_info");
                        synchronized (downloadSlot) {
                            if (downloadSlot.value != null && downloadSlot.value instanceof Comment) {
                                Comment downloading = (Comment) downloadSlot.value;
                                // The pending play is cancelled only when the failed comment is
                                // the one waiting.
                                if (downloading.getId() == comment.getId()) {
                                    downloadSlot.value = null;
                                }
                            }
                        }

                        // The toast is shown for any failed comment download while the activity is
                        // registered, not only for the pending one.
                        if (isActivityRegistered()) {
                            int errorCode = bundle.getInt("error_code", -1);
                            DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
                                PublishDetailActivity.this);
                            ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_error_info_unknow_error));
                        }
                    }
                }
                break;
                case 600011: {      // 删除评论成功

                    if (msg.obj instanceof Comment) {
                        dismissLoading();

                        Comment comment = (Comment) msg.obj;

                        // 移除评论
                        for (int i = 0; i < comments.size(); i++) {
                            // Only the first row with the deleted id is removed, and the comment
                            // count is lowered by one.
                            if (comments.get(i).getId() == comment.getId()) {
                                comments.remove(i);
                                break;
                            }
                        }

                        publish.setCommentCount(publish.getCommentCount() - 1);

                        Object toComment = playingSlot.value;
                        // If the deleted comment is the one playing, playback is stopped so its
                        // audio does not outlive the row.
                        if (playbackListener.isPlaying() && toComment != null && toComment instanceof Comment) {
                            Comment newComment = (Comment) toComment;
                            if (newComment.getId() == comment.getId()) {
                                clearLoadingState();
                            }
                        }

                        commentAdapter.notifyDataSetChanged();
                    }
                }
                break;
                case 600012: {      // 删除评论失败

                    if (msg.obj instanceof Bundle) {
                        dismissLoading();

                        Bundle bundle = (Bundle) msg.obj;
                        int errorCode = bundle.getInt("error_code", -1);
                        ToastUtils.showToast(new DefaultErrorInfo(errorCode,
                            PublishDetailActivity.this).getErrorMessage(R.string.alert_delete_comment_failed));
                    }
                }
                break;
                case 600013: {      // 点赞成功
                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo publish = (PublishInfo) msg.obj;
                        // The local name hides the field, so the outer instance's field is named
                        // in full for the comparison.
                        if (publish.getId() == PublishDetailActivity.this.publish.getId()) {
                            commentAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 600014: {      // 点赞失败
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        PublishInfo publish = (PublishInfo) bundle.getSerializable("publish_info");
                        if (publish.getId() == PublishDetailActivity.this.publish.getId()) {
                            commentAdapter.notifyDataSetChanged();

                            int errorCode = bundle.getInt("error_code");
                            // Codes 20000001 and 1000004 each add a toast after the list is
                            // redrawn back to its current state.
                            if (errorCode == 20000001) {
                                ToastUtils.showToast(getString(R.string.common_no_internet));
                            }

                            if (errorCode == 1000004) {
                                ToastUtils.showToast(getString(R.string.like_only_one));
                            }
                        }
                    }
                }
                break;
            }
        }
    };

    private Handler userInfoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Any user info update redraws the list so names reflect the friend cache; the
                // object's id is not checked.
                case 100013: {      // 用户信息更新
                    if (msg.obj instanceof UserInfo) {
                        commentAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
        }
    };

    /**
     * Handles every ActionSheet opened by this screen, using the item ids set when the sheets were
     * built.
     */
    private class SheetListener implements ActionSheet.ActionSheetListener {
        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }

        // 下拉菜单
        @Override
        public void onItemClick(ActionSheet actionSheet, int position, int id) {
            switch (id) {
                case 1: {               // 删除话题
                    actionSheet.close();

                    // Roles are checked again on tap. Someone who is only the parent's author must
                    // give a reason, while the publish author, even if also the parent's author,
                    // gets the confirmation sheet.
                    boolean isAuthor = publish.getAuthor() != null && publish.getAuthor().getUserId() == currentUserId;
                    PublishInfo parentActivity = publish.getParentActivity();
                    boolean isAdmin = parentActivity != null && parentActivity.getAuthor() != null &&
                        parentActivity.getAuthor().getUserId() == currentUserId;

                    if (!isAuthor && isAdmin) {
                        showDeleteReasonDialog();
                    } else {
                        showDeleteSheet();
                    }
                }
                break;
                case 2:  // 举报话题
                    actionSheet.close();
                    showReportDialog();
                    break;
                case 3:  // 置顶话题
                    actionSheet.close();
                    showLoading();
                    // The pin flag is flipped on the local object before the request: 0 becomes 1
                    // and any other value becomes 0.
                    publish.setToTop(publish.getToTop() == 0 ? 1 : 0);
                    publishManager.setActivityNoticeTop(publish);
                    break;
                case 4:    // 确认删除
                    actionSheet.close();
                    // Reached from the confirmation sheet; it deletes without a reason, with
                    // loading shown.
                    deletePublish();
                    break;
                default:
                    break;
            }
        }
    }
}
