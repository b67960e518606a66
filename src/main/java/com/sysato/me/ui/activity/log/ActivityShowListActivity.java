/*
 * Shows a pull-to-refresh list of the publishes that belong to one parent activity, passed in as
 * the "activity_info" extra, and lets the user like, vote, share, delete, resend, pin and play
 * audio on them. Three Handlers are registered with PublishManager, CommentManager and
 * FriendManager in onCreate and removed in onDestroy. The managers' messages drive every later
 * change to the shared publishInfos list that backs the adapter: inserts, replacements, removals,
 * page loads and error toasts. Paging reads a cached page on a background thread and, when that is
 * empty, asks PublishManager to load, whose result comes back as a listHandler message that
 * reloads. Audio either plays a local file at once or waits in audioHolder until a download
 * message arrives.
 */
package com.sysato.me.ui.activity.log;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.account.AccountManager;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.activity.show.PublishListAdapter;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.PublishInfoHolder;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.ui.view.listitemview.PublishListItemView;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityShowListActivity extends WZActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, PublishListItemView.PublishItemListener {

    private static final String logTag = ActivityShowListActivity.class.getSimpleName();

    /**
     * Created in onResume and cleared in onPause; sharePublish shows the dialog only while this is
     * non-null, so a share URL that arrives while paused is dropped.
     */
    private ShareHelper shareHelper = null;

    private PullToRefreshListView pullRefreshListView;
    private ListView listView;  // The log list
    private WZListEmptyView emptyView;
    private PhotoPreviewHelper listHelper;
    private TextView addButton;

    /**
     * Created in clearLoadingState and handed to audioPlayer; it is not acquired in this class.
     */
    private PowerManager.WakeLock wakeLock;

    private PublishManager publishManager;
    /**
     * Sends like requests; its result messages reach publishHandler.
     */
    private CommentManager likeManager;

    private FriendManager showManager;

    /**
     * Set true by clearLoadingState and consumed by the first onResume, so the initial load runs
     * once per instance and not on every resume.
     */
    private boolean needInitLoad;

    private PublishListAdapter adapter;
    private List<PublishInfo> publishInfos;

    /**
     * Keyed by publish id; onTextExpandChanged stores each row's text-expansion flag here, and the
     * adapter reads the same map through setCheckedStates.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, Boolean> likedStates;

    /**
     * audioHolder.info is the publish whose audio download is pending, or null when none is; reads
     * and writes are guarded by synchronizing on the holder.
     */
    private PublishInfoHolder audioHolder;
    /**
     * audioPlayer answers isPlaying and getAudioPath and is passed to the adapter as its callback;
     * audioController starts and stops playback into it.
     */
    private PlaybackTracker audioPlayer;
    private AudioPlayer audioController;
    /**
     * Last publish that started playing; loadPublishes stops audio when this publish is no longer
     * in the list.
     */
    private PublishInfo playingInfo;

    /**
     * Parent activity; its id keys every load and filters incoming list messages.
     */
    private PublishInfo activityInfo;

    private UMSocialService socialService;

    /**
     * Redraws the whole list when a 100013 message carries a UserInfo; other codes are ignored.
     */
    private Handler userHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 100013:
                if (msg.obj instanceof UserInfo) {
                    adapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Handles like results from CommentManager, ignoring publishes that are not in this list.
     */
    private Handler publishHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 600013:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;

                    // indexOf2 matches by id, so a different PublishInfo object for the same
                    // publish still counts.
                    if (indexOf2(info) >= 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 600014:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo info = (PublishInfo) bundle.getSerializable("publish_info");

                    if (indexOf2(info) >= 0) {
                        adapter.notifyDataSetChanged();
                        int error = bundle.getInt("error_code");
                        
                        // Only these two error codes produce a toast; any other code just redraws
                        // the row.
                        if(error == 1000004){
                            ToastUtils.showToast(getString(R.string.like_only_one));
                        }else if(error == 20000001){
                            ToastUtils.showToast(getString(R.string.common_no_internet));
                        }
                    }
                }
                break;
            default:

                break;
            }
        }
    };

    /**
     * Handles PublishManager messages; payloads of the wrong type return early, and so do those
     * for publishes that are not listed.
     */
    private Handler listHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case 300038:
                if (!(msg.obj instanceof PublishInfo)) {
                    return;
                }

                // Requests a fresh load from the start; its result arrives later as a 300036
                // message that reloads the list.
                publishManager.loadActivityShowList(activityInfo.getId(), true);
                // Falls through: refresh the list and insert the publish
            case 300039:
                if (!(msg.obj instanceof PublishInfo)) {
                    return;
                }

                adapter.notifyDataSetChanged();
                // Falls through: insert the publish
            case 300005:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;

                    // Publishes with no parent, or a parent with a different id (for example 7
                    // while this screen shows 9), are not inserted.
                    if (info.getParentActivity() == null || activityInfo.getId() != info.getParentActivity().getId()) {
                        break;
                    }

                    // Newest first: the item goes to index 0, matching the top of the list.
                    publishInfos.add(0, info);
                    adapter.notifyDataSetChanged();

                    // Scrolling to the top is posted 30 ms later instead of done inline, after the
                    // adapter change has been handed to the list view.
                    listHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listView.setSelection(0);
                        }
                    }, 30);
                }
                break;

            case 300006:
                if (msg.obj instanceof PublishInfo) {
                    // updatePublish matches by uuid rather than by id.
                    updatePublish((PublishInfo) msg.obj);
                }
                break;

            case 300007:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;

                    int errorCode = bundle.getInt("publish_error");
                    PublishInfo info = (PublishInfo) bundle.get("publish");

                    // Toasts and redraws only when the failed publish is in the list.
                    showPublishFailed(info, errorCode);
                }
                break;

            case 300008:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;
                    removePublish(info);
                }
                break;

            case 300009:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo info = (PublishInfo) bundle.getSerializable("publish");
                    int error = bundle.getInt("publish_error");

                    showDeleteFailed(info, error);
                }
                break;
            case 300010:
                if (msg.obj instanceof PublishInfo) {
                    // Starts playback only if this publish is the pending download in audioHolder.
                    playDownloadedAudio((PublishInfo) msg.obj);
                }
                break;

            case 300011:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;

                    PublishInfo info = (PublishInfo) bundle.get("publish");
                    // Same handling as 300010, with the publish wrapped in a Bundle.
                    playDownloadedAudioAlt(info);
                }
                break;

            case 300012:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;
                    replacePublish(info);
                }
                break;

            case 300026:
                if (msg.obj instanceof PublishInfo) {
                    PublishInfo info = (PublishInfo) msg.obj;
                    // Dismisses the loading indicator and redraws when the publish is listed.
                    refreshPublish(info);

                }
                break;

            case 300027:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;

                    PublishInfo info = (PublishInfo) bundle.getSerializable("publish");
                    int error = bundle.getInt("publish_error");

                    showVoteFailed(info, error);
                }
                break;

            case 300028:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo publish = (PublishInfo) bundle.getSerializable("publish");
                    String url = bundle.getString("publish_share_url");
                    // Reply to onShareClick's getShareUrl request.
                    sharePublish(publish, url);
                }
                break;

            case 300029:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    PublishInfo publish = (PublishInfo) bundle.getSerializable("publish");
                    int errorCode = bundle.getInt("publish_error");
                    showShareFailed(publish, errorCode);
                }
                break;

            case 300036:
                if (!(msg.obj instanceof Bundle)) {
                    return;
                }

                Bundle bundle = (Bundle) msg.obj;
                // A missing id defaults to -1, so messages for other activities, or without an id,
                // are skipped.
                long actId = bundle.getLong("publish_id", -1);
                if (actId == activityInfo.getId()) {
                    // The Bundle's refresh flag decides whether the list is cleared; finishRefresh
                    // is true so the pull indicator is ended.
                    boolean refresh = bundle.getBoolean("activity_show_list_refresh", false);
                    loadPublishes(refresh, true);
                }
                break;

            case 300037:
                if (!(msg.obj instanceof Bundle)) {
                    return;
                }

                Bundle bundle2 = (Bundle) msg.obj;
                actId = bundle2.getLong("publish_id", -1);
                if (actId == activityInfo.getId()) {
                    pullRefreshListView.onRefreshComplete();

                    // DefaultErrorInfo maps the code to a message, falling back to the
                    // unknown-error string.
                    int errorInfo = bundle2.getInt("publish_error", -1);
                    ToastUtils.showToast(new DefaultErrorInfo(errorInfo, getBaseContext()).getErrorMessage(R.string.alert_error_info_unknow_error));
                }
                break;

            default:
                break;
            }
        }
    };
    
    /**
     * Toggles playback for a row. If the same file is playing it is stopped and nothing restarts.
     * A different playing file is stopped before the new one starts. Tapping a publish whose
     * download is pending cancels it. Otherwise a local file plays at once, or the download is
     * requested and finished later by playDownloadedAudio.
     */
    private void playAudio(PublishInfo info) {
        LogManager.info(logTag, "Play audio...");

        String currentId = null;
        if (audioPlayer.isPlaying()) {
            LogManager.info(logTag, "Stop current audio: " + audioPlayer.getAudioPath());
            currentId = audioPlayer.getAudioPath();

            audioController.stop();
        }

        WZMediaFile audio = info.getAudio();

        if (audio == null) {
            LogManager.error(logTag, "Can not find publish audio, publish Id: " + info.getId());
            return;
        }

        String localUrl = audio.getLocalUrl();

        // Example: the current path and the new localUrl differ only in case, so equalsIgnoreCase
        // treats them as equal and this tap just stops playback.
        if (currentId != null && localUrl != null && currentId.equalsIgnoreCase(localUrl)) {
            LogManager.info(logTag, "Stop audio.");
            return;
        }

        synchronized (audioHolder) {

            // A pending download is cancelled; for the same publish this stops it
            if (audioHolder.info != null) {
                PublishInfo temp = audioHolder.info;
                audioHolder.info = null;

                if (temp.getId() == info.getId()) {
                    LogManager.info(logTag, "Stop play downloading publish audio.");
                    return;
                }
            }
        }

        if (FileUtils.isFileExists(localUrl)) {
            LogManager.info(logTag, "Start play audio. " + localUrl);

            // Recorded so loadPublishes can stop playback if this publish leaves the list.
            playingInfo = info;
            audioController.play(localUrl, audioPlayer);
        } else {
            synchronized (audioHolder) {
                LogManager.info(logTag, "Start download publish audio.");

                // Recorded before the download request so the completion message can be matched by
                // id in playDownloadedAudio.
                audioHolder.info = info;
                PublishManager.getInstance().downloadPublishMedia(info);
            }
        }
    }

    /**
     * Builds fresh list, adapter and audio state; it must run before initViews, which attaches
     * this adapter to the list view.
     */
    private void clearLoadingState() {
        needInitLoad = true;

        likedStates = new HashMap<Long, Boolean>();

        audioHolder = new PublishInfoHolder();
        audioPlayer = new PlaybackTracker();
        audioController = new AudioPlayer();

        publishInfos = new ArrayList<PublishInfo>();
        adapter = new PublishListAdapter(this, publishInfos, this);
        // The adapter shares likedStates and audioPlayer with this activity, so changes made here
        // show up on its next redraw.
        adapter.setCheckedStates(likedStates);
        adapter.setCallback(audioPlayer);
        // Paired with the unregister call in onDestroy.
        adapter.registerDataSetObserver(adapter.recycler.dataSetObserver);

        // Initialize wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                logTag);

        audioPlayer.setWakeLock(wakeLock);
    }

    /**
     * Wires the views; it needs the adapter that clearLoadingState created.
     */
    private void initViews() {
        findViewById(R.id.activity_show_list_back_btn).setOnClickListener(this);

        // Add log button
        addButton = (TextView) findViewById(R.id.activity_show_list_add_btn);
        addButton.setOnClickListener(this);

        // The top refresh list view
        pullRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_show_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(pullRefreshListView, this);
        RefreshLabelHelper.setPullUpLabels(pullRefreshListView, this);

        // Starts with pull-down only; updateRefreshMode switches to BOTH when more pages exist.
        pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullRefreshListView.setOnRefreshListener(this);

        // The list view
        listView = pullRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        // Pauses image loading during scroll and fling, and passes adapter.recycler on as a
        // further scroll listener.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, adapter.recycler));

        emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);
        pullRefreshListView.setEmptyView(emptyView);

        listHelper = new PhotoPreviewHelper(this);
    }

    /**
     * Listeners are registered before the extra is checked, so even when finish() is called for a
     * missing extra, onDestroy still has listeners to remove.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        EventTracker.trackFunctionUse(this, EventTracker.FunctionType.VIEW_ACTIVITY_SHOW_LIST);

        publishManager = PublishManager.getInstance();
        publishManager.addListener(listHandler);

        likeManager = CommentManager.getInstance();
        likeManager.addListener(publishHandler);

        showManager = FriendManager.getInstance();
        showManager.addListener(userHandler);

        // Applied after super.onCreate but before setContentView.
        setTheme(R.style.ActionSheetStyleIOS7);

        setContentView(R.layout.activity_show_list);
        clearLoadingState();
        initViews();

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            activityInfo = (PublishInfo) extra.getSerializable("activity_info");
        }

        if (activityInfo == null) {
            finish();
            return;
        }

        // Only members who joined the activity get the add button and the create-record empty
        // hint.
        if (activityInfo.getActivityInfo() != null && activityInfo.getActivityInfo().isJoined()) {
            addButton.setVisibility(View.VISIBLE);

            emptyView.setIconResource(R.drawable.list_empty_view_create_record_icon);
            emptyView.setTitleText(R.string.activity_show_list_empty_to_create_hint);
            emptyView.setSecondTitleText(R.string.activity_show_list_empty_to_create_second_hint);
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            addButton.setVisibility(View.INVISIBLE);

            emptyView.setIconResource(R.drawable.list_empty_view_icon);
            emptyView.setTitleText(R.string.activity_show_list_empty_hint);
            emptyView.setSecondTitleText(R.string.activity_show_list_empty_second_hint);
        }
    }

    @Override
    protected void onDestroy() {
        publishManager.removeListener(listHandler);
        likeManager.removeListener(publishHandler);
        showManager.removeListener(userHandler);
        super.onDestroy();
        
        adapter.unregisterDataSetObserver(adapter.recycler.dataSetObserver);
    }

    /**
     * The share helper is rebuilt on each resume because onPause clears it.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        shareHelper = new ShareHelper();
        socialService = shareHelper.getShareService(this);

        if (needInitLoad) {
            needInitLoad = false;

            PullToRefreshHelper.startRefresh(pullRefreshListView, this);
            // The first page is requested with refresh false and finishRefresh false; the refresh
            // indicator started above is ended where a later path calls onRefreshComplete, such as
            // the 300036 and 300037 handlers.
            loadPublishes(false, false);
        }

        // Redraws on each resume.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops playback when the screen leaves the foreground.
        stopAudio();
        
        shareHelper = null;
    }
    
    /**
     * Hands social-login results to the handler registered for requestCode; the service is built
     * here if onResume has not yet set it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (socialService == null) {
            socialService = new ShareHelper().getShareService(this);
        }
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
           ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }  
    }

    /**
     * Paging cursor for the next page: the id of the last listed publish, or null when the list is
     * empty.
     */
    private Long lastPublishId() {
        return publishInfos.isEmpty() ? null : Long.valueOf(publishInfos.get(publishInfos.size() - 1).getId());
    }

    /**
     * Linear search by id; returns -1 for null or a publish not in the list.
     */
    private int indexOf2(PublishInfo info) {
        if (info == null) {
            return -1;
        }

        int i = 0;
        for (PublishInfo temp : publishInfos) {
            if (temp.getId() == info.getId()) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Runs the query off the UI thread and applies results on it. Example: 10 items, last id 42,
     * refresh false: up to 10 cached items after 42 are requested, and 3 returned make 13. When a
     * refresh returns nothing the list is just cleared. When a non-refresh page is empty, a
     * network load is requested; if that call returns true, no UI work is done here and the result
     * arrives as 300036.
     */
    private void loadPublishes(final boolean refresh, final boolean finishRefresh) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                final List<PublishInfo> temp = publishManager.getActivityShowList(activityInfo.getId(), refresh ? null
                        : lastPublishId(), 10);

                if (refresh || (temp != null && !temp.isEmpty())) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (refresh) {
                                publishInfos.clear();
                            }

                            if (temp != null && !temp.isEmpty()) {
                                publishInfos.addAll(temp);
                            }

                            // After a refresh replaces the list, playback of a publish that is
                            // gone is stopped.
                            if (playingInfo != null && indexOf2(playingInfo) < 0) {
                                stopAudio();
                            }

                            adapter.notifyDataSetChanged();

                            updateRefreshMode();
                            if (finishRefresh) {
                                pullRefreshListView.onRefreshComplete();
                            }
                        }
                    });

                    return;
                }

                // A false return means no load result will follow, so the mode is updated and the
                // indicator ended here.
                if (!publishManager.loadActivityShowList(activityInfo.getId(), refresh)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateRefreshMode();
                            if (finishRefresh) {
                                pullRefreshListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * After 100 ms on the main thread, enables pull-up only when the manager reports more items
     * after the current last id.
     */
    private void updateRefreshMode() {
        listHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                boolean hasMore = publishManager.hasMoreActivityShow(activityInfo.getId(), lastPublishId());
                if (hasMore) {
                    pullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    pullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    public void stopAudio() {
        if (audioPlayer.isPlaying()) {
            audioController.stop();
        }
    }

    /**
     * Pull-down leaves the list as it is; the reload comes through the 300036 message, or 300037
     * on error.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        publishManager.loadActivityShowList(activityInfo.getId(), true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Appends the next page and ends the pull-up indicator.
        loadPublishes(false, true);
    }

    @Override
    public void onItemClick2(int position, PublishInfo info) {
        openDetail(info);
    }

    private void openDetail(PublishInfo info) {
        // Status 1 shows the sending toast instead of opening the detail screen.
        if (info.getStatus() == 1) {
            ToastUtils.showToast(R.string.alert_publish_sending);
        } else {
            Intent intent = new Intent(this, PublishDetailActivity.class);
            intent.putExtra("publish_info", info);
            startActivity(intent);
        }
    }

    @Override
    public void onVoiceAction(int position, PublishInfo info) {
        playAudio(info);
    }

    @Override
    public void onImageClick(int pos, PublishInfo info, int index) {
        // index is the tapped image's position among the publish's images.
        listHelper.previewPhotos(info.getImages(), index);
    }

    @Override
    public void onLikeClick(PublishListItemView view, int position, PublishInfo info) {
        // Sends the opposite of the current liked flag; the outcome comes back through
        // publishHandler.
        likeManager.likePublish(!info.isLiked(), info);
    }

    @Override
    public void onCommentClick(PublishListItemView view, int position, PublishInfo info) {
        openDetail(info);
    }

    @Override
    public void onShareClick(PublishListItemView view, int position, PublishInfo info) {
        // The loading indicator is dismissed by the 300028 or 300029 handler, and only if the
        // publish is still listed.
        showLoading();
        PublishManager.getInstance().getShareUrl(info);
    }

    @Override
    public void onTextExpandChanged(boolean expand, int pos, PublishInfo info) {
        // Stored per publish id so the row keeps its expanded state when redrawn.
        likedStates.put(info.getId(), expand);

        if (expand) {
            listView.setSelection(pos + 1);
        }
    }

    @Override
    public void onDeleteClick(int pos, PublishInfo info) {
        // The result arrives as 300008 (removed) or 300009 (failed toast).
        showLoading();
        PublishManager.getInstance().deleteActivity(info);
    }

    @Override
    public void onResendClick(int pos, PublishInfo info) {
        PublishManager.getInstance().createPublish(info);
        // Redraws right away so the row reflects the resubmission.
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the first entry whose uuid matches; unlike indexOf2, the id is not used.
     */
    protected void updatePublish(PublishInfo info) {
        if (info == null) {
            return;
        }

        synchronized (publishInfos) {
            int i = 0;
            for (PublishInfo temp : publishInfos) {
                if (temp.getUuid().equals(info.getUuid())) {
                    publishInfos.set(i, info);
                    adapter.notifyDataSetChanged();
                    break;
                }

                i++;
            }
        }
    }

    protected void showPublishFailed(PublishInfo info, int errorCode) {

        if (indexOf2(info) >= 0) {
           ToastUtils.showToast(new DefaultErrorInfo(errorCode,this).getErrorMessage(R.string.alert_publish_failed));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Besides dropping the row, stops audio if the removed publish's file is playing and clears
     * its pending download, so a late download message cannot start it.
     */
    private void removePublish(PublishInfo info) {
        int i = indexOf2(info);
        if (i >= 0) {
            dismissLoading();

            PublishInfo temp = publishInfos.get(i);
            publishInfos.remove(i);
            adapter.notifyDataSetChanged();

            if (audioPlayer.isPlaying()) {
                if (temp.getAudio() != null && temp.getAudio().getLocalUrl() != null
                		&& temp.getAudio().getLocalUrl().equalsIgnoreCase(audioPlayer.getAudioPath())) {
                    audioController.stop();
                }
            }

            synchronized (audioHolder) {
                if (audioHolder.info != null && temp.getId() == audioHolder.info.getId()) {
                    audioHolder.info = null;
                }
            }
        }
    }

    private void showDeleteFailed(PublishInfo info, int errorInfo) {
        if (indexOf2(info) >= 0) {
            dismissLoading();
            ToastUtils.showToast(R.string.alert_delete_publish_failed);
        }
    }

    /**
     * Plays only when the download matches the pending publish; if the user cancelled or switched
     * to another publish, the message is ignored.
     */
    private void playDownloadedAudio(PublishInfo info) {
        if (info == null) {
            return;
        }

        if (audioHolder.info == null) {
            return;
        }

        synchronized (audioHolder) {
            if (audioHolder.info.getId() == info.getId()) {
                playingInfo = audioHolder.info;
                audioHolder.info = null;
                audioController.play(info.getAudio().getLocalUrl(), audioPlayer);
            }
        }
    }

    /**
     * Same steps as playDownloadedAudio.
     */
    private void playDownloadedAudioAlt(PublishInfo info) {
        if (info == null) {
            return;
        }

        if (audioHolder.info == null) {
            return;
        }

        synchronized (audioHolder) {
            if (audioHolder.info.getId() == info.getId()) {
                playingInfo = audioHolder.info;
                audioHolder.info = null;
                audioController.play(info.getAudio().getLocalUrl(), audioPlayer);
            }
        }
    }

    /**
     * Swaps in the new object at the same index, found by id, keeping the order.
     */
    private void replacePublish(PublishInfo info) {
        int index = indexOf2(info);
        if (index < 0) {
            return;
        }

        publishInfos.remove(index);
        publishInfos.add(index, info);
        adapter.notifyDataSetChanged();
    }

    private void refreshPublish(PublishInfo info) {
        int index = indexOf2(info);
        if (index < 0) {
            return;
        }

        dismissLoading();
        adapter.notifyDataSetChanged();
    }

    private void showVoteFailed(PublishInfo info, int error) {
        if (indexOf2(info) >= 0) {
            dismissLoading();

            // 1000004 gets its own toast; other codes go through DefaultErrorInfo with the
            // vote-failed fallback.
            if (error == 1000004) {
                ToastUtils.showToast(getString(R.string.alert_vote_only_one));
            } else {
            	ToastUtils.showToast(new DefaultErrorInfo(error,this).getErrorMessage(R.string.alert_vote_failed));
            }
        }
    }

    /**
     * Loading is dismissed for a listed publish even when no dialog is shown because the helper is
     * null or the URL is empty.
     */
    private void sharePublish(PublishInfo publish, String url) {
        if (indexOf2(publish) >= 0) {
            dismissLoading();
            if(shareHelper != null && !TextUtils.isEmpty(url)){
                shareHelper.showShareDialog(new PublishShareObject(publish, AccountManager.getInstance().getCurrentUser()), this, url);
            }
        }
    }

    private void showShareFailed(PublishInfo info, int errorCode) {
        if (indexOf2(info) >= 0) {
            dismissLoading();

            // The toast is chosen by current connectivity.
            if (!NetworkUtils.isNetworkConnected(this)) {
                ToastUtils.showToast(R.string.common_no_internet);
            } else {
                ToastUtils.showToast(R.string.alert_share_failed);
            }
        }
    }

    @Override
    public void onVoteSubmit(PublishInfo info, ArrayList<WZVoteOption> votes) {
        // Result arrives as 300026 (redraw) or 300027 (failed toast).
        showLoading();
        PublishManager.getInstance().sendVote(info, votes);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        // Back button
        case R.id.activity_show_list_back_btn:
            finish();
            break;

        // Add log button
        case R.id.activity_show_list_add_btn:
            // Passes the parent activity under the same "activity_info" key this screen reads in
            // onCreate.
            Intent intent = new Intent(this, ActivityShowChooseActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("activity_info", activityInfo);
            intent.putExtras(bundle);
            startActivity(intent);
            break;

        default:
            break;
        }
    }

    @Override
    public void onMoreClick(int position, final PublishInfo info) {
        showTopActionSheet(info);
    }

    /**
     * Offers one action that flips the pinned state: getToTop 0 shows the pin label and sets 1,
     * and any other value shows the unpin label and sets 0.
     */
    private void showTopActionSheet(final PublishInfo info) {
        int newToTop;
        String top;

        if (info.getToTop() == 0) {
            top = getString(R.string.notice_show_top);
            newToTop = 1;
        } else {
            top = getString(R.string.activity_show_notice_cancel_top);
            newToTop = 0;
        }

        final int newToTop2 = newToTop;

        // Item id 1 is the value the listener's switch checks.
        com.baoyz.actionsheet.ActionSheetItem[] items = new com.baoyz.actionsheet.ActionSheetItem[] { new com.baoyz.actionsheet.ActionSheetItem(top, 1) };

        ActionSheet.createBuilder(getBaseContext(), getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.common_cancel)).setItems(items).setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onItemClick(ActionSheet actionSheet, int position, int id) {
                        switch (id) {
                        case 1:
                            actionSheet.close();
                            // The flag is set on the object before the request; no redraw happens
                            // here.
                            info.setToTop(newToTop2);
                            publishManager.setActivityNoticeTop(info);
                            break;
                        default:
                            break;
                        }
                    }
                    
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                    }
                }).show();
    }

}
