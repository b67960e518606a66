/*
 * Shows a pull-to-refresh list of publishes and handles each item's actions: audio playback,
 * likes, sharing, voting, deleting, resending and opening details. Subclasses supply the Handler
 * that receives result messages, a ShowListProxy that reads cached pages and requests fresh data,
 * the title text and an optional empty view. Pages are read on a background thread ten at a time
 * and appended on the UI thread to the publishes list, which the adapter shares. After each load,
 * the pull mode allows pulling up only while the proxy reports more items. Manager results arrive
 * as messages and go to the protected hooks, which find items by id and redraw the adapter.
 */
package com.sysato.me.ui.activity.show;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.sysato.me.account.AccountManager;
import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.view.listitemview.PublishListItemView;
import com.sysato.me.ui.view.listitemview.PublishListItemView.PublishItemListener;
import com.sysato.me.ui.view.PublishInfoHolder;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ShareHelper;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.PublishShareObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The activity listens for its own clicks, pull events and item callbacks, so the adapter and list
 * view call straight back into it.
 */
public abstract class BaseShowListActivity extends WZActivity implements
		View.OnClickListener, OnRefreshListener2<ListView>, PublishItemListener {

	private static final String TAG = BaseShowListActivity.class
			.getSimpleName();

	protected PullToRefreshListView pullRefreshList;
	protected ListView listView;
	protected PublishListAdapter adapter;
	protected List<PublishInfo> publishes;
	protected Handler publishHandler;

	protected boolean needReload = true;
	protected ShowListProxy proxy;

	/**
	 * Created in onResume and cleared in onPause, so sharePublish shows a dialog only while the
	 * activity is in the foreground.
	 */
	private ShareHelper shareHelper = null;
	private UMSocialService shareService;

	/**
	 * Maps a publish id to the expanded flag set in onTextExpandChanged; the adapter reads this
	 * same map as its checked states.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, Boolean> likeStates = new HashMap<Long, Boolean>();

	private PhotoPreviewHelper imageViewer;

	private PublishManager publishManager;
	private FriendManager userEventCenter;
	private CommentManager likeManager;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Holds the one publish whose audio is downloading so it can be played when the download ends;
	 * every read and write of its info is meant to happen under a lock on this holder.
	 */
	private PublishInfoHolder pendingDownload = new PublishInfoHolder();
	/**
	 * The publish whose audio was last started; loadPublishes stops playback when this publish is
	 * no longer in the list.
	 */
	private PublishInfo pendingPlayInfo;

	private PlaybackTracker audioState = new PlaybackTracker();
	private AudioPlayer audioPlayer = new AudioPlayer();

	/**
	 * Works as a toggle. Tapping the playing item stops it, tapping an item whose download is
	 * pending cancels it, and any other tap plays the local file or starts a download.
	 */
	private void playAudio(PublishInfo publish) {
		LogManager.info(TAG, "Play audio...");

		String prePlayFile = null;

		// 停止上一个正在播放的音频
		if (audioState.isPlaying()) {
			LogManager.info(TAG,
					"Stop current audio: " + audioState.getAudioPath());
			prePlayFile = audioState.getAudioPath();
			audioPlayer.stop();
		}

		WZMediaFile media = publish.getAudio();
		if (media == null) {
			LogManager.error(TAG,
					"Can not find publish audio, publish Id: "
							+ publish.getId());
			return;
		} else {
			String audioPlayAble = media.getLocalUrl();
			// The file that was just stopped belongs to this publish, so this tap only stops
			// playback, for example when the playing item is tapped a second time.
			if (prePlayFile != null && audioPlayAble != null
					&& prePlayFile.equalsIgnoreCase(audioPlayAble)) {
				LogManager.info(TAG, "Stop audio.");
				return;
			}

			// Any pending download is dropped here, because only one publish waits at a time. If
			// it is this same publish, the tap is a cancel and onAudioDownloadFinished will no
			// longer find a match.
			synchronized (pendingDownload) {

				if (pendingDownload.info != null) {
					PublishInfo pendingPublish = pendingDownload.info;
					pendingDownload.info = null;
					if (pendingPublish.getId() == publish.getId()) {
						LogManager
								.info(TAG,
										"Stop play downloading publish audio.");
						return;
					}
				}
			}

			// With no local copy, the publish is recorded as pending before the download starts,
			// so the completion message can be matched to it by id.
			if (FileUtils.isFileExists(audioPlayAble)) {
				LogManager.info(TAG, "Start play audio. " + audioPlayAble);
				pendingPlayInfo = publish;
				audioPlayer.play(audioPlayAble, audioState);
			} else {
				synchronized (pendingDownload) {
					LogManager.info(TAG, "Start download publish audio.");
					pendingDownload.info = publish;
					publishManager.downloadPublishMedia(publish);
				}
			}
		}
	}

	/**
	 * Must run after initAdapter, because the list view is bound to adapter and its recycler here.
	 */
	private void initViews() {
		this.findViewById(R.id.activity_list_back_btn).setOnClickListener(this);

		TextView title = (TextView) this
				.findViewById(R.id.activity_list_title_tv);
		title.setText(this.clearLoadingState());

		this.pullRefreshList = (PullToRefreshListView) this
				.findViewById(R.id.activity_list_pull_refresh_list);
		// Starts with pull-down only; scheduleRefreshMode turns on pull-up once the proxy reports
		// more items.
		this.pullRefreshList.setMode(Mode.PULL_FROM_START);
		this.pullRefreshList.setOnRefreshListener(this);
		RefreshLabelHelper.setPullDownLabels(this.pullRefreshList, this);
		RefreshLabelHelper.setPullUpLabels(this.pullRefreshList, this);

		this.listView = this.pullRefreshList.getRefreshableView();
		this.listView.setAdapter(this.adapter);
		this.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);

		// Pauses image loading while the list scrolls or flings, and still passes scroll events on
		// to the adapter's recycler.
		this.listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true, this.adapter.recycler));

		View emptyView = this.createEmptyView();
		if (emptyView != null) {
			this.pullRefreshList.setEmptyView(emptyView);
		}
	}

	/**
	 * Throws if the subclass returns no proxy. The publishes list object is handed to the adapter,
	 * so changing the list and then calling notifyDataSetChanged updates the view.
	 */
	private void initAdapter() {
		this.proxy = createProxy();
		if (this.proxy == null) {
			throw new NullPointerException("List proxy is null");
		}

		this.publishes = new ArrayList<PublishInfo>();
		this.adapter = new PublishListAdapter(this, this.publishes, this);
		this.adapter.setCheckedStates(this.likeStates);
		this.adapter.setCallback(this.audioState);		
		this.adapter.registerDataSetObserver(this.adapter.recycler.dataSetObserver);

		// The screen-dim wake lock is given to audioState, the same tracker that is passed to the
		// player and set as the adapter's callback.
		this.wakeLock = ((PowerManager) this.getSystemService(POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
		this.audioState.setWakeLock(this.wakeLock);

		this.imageViewer = new PhotoPreviewHelper(this);
	}

	/**
	 * The handler is created first because subclasses may register it elsewhere. Both manager
	 * listeners added here are removed in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.publishHandler = createHandler();
		if (this.publishHandler == null) {
			throw new NullPointerException("Publish Handler is null");
		}

		this.publishManager = PublishManager.getInstance();
		this.userEventCenter = FriendManager.getInstance();
		this.userEventCenter.addListener(userEventHandler);
		this.likeManager = CommentManager.getInstance();
		this.likeManager.addListener(this.publishEventHandler);

		this.setContentView(R.layout.activity_activity_list);
		this.initAdapter();
		this.initViews();
	}

	/**
	 * needReload starts true, so the cached first page is read on the first resume. If the proxy
	 * says the cache is out of date, the refresh spinner is shown until a reload arrives.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (this.needReload) {
			this.needReload = false;

			if (this.proxy.refreshList()) {
				PullToRefreshHelper.startRefresh(this.pullRefreshList, this);
			}

			this.loadPublishes(false, false);
		}

		// Redraws on every resume so item changes made on other screens show up.
		this.adapter.notifyDataSetChanged();

		shareHelper = new ShareHelper();
		// The helper is rebuilt because onPause cleared it; onActivityResult uses shareService.
		shareService = shareHelper.getShareService(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.stopAudio();
		
		this.shareHelper = null;
	}

	@Override
	protected void onDestroy() {
		this.userEventCenter.removeListener(this.userEventHandler);
		this.likeManager.removeListener(this.publishEventHandler);

		super.onDestroy();		
		this.adapter.unregisterDataSetObserver(this.adapter.recycler.dataSetObserver);
	}

	/**
	 * Returns null for an empty list; the proxy takes a null id as a request for the first page.
	 */
	private Long getLastPublishId() {
		return this.publishes.isEmpty() ? null : this.publishes.get(
				this.publishes.size() - 1).getId();
	}

	/**
	 * When reload is true, the list is cleared and filled with the first page, even if that page
	 * is empty. Otherwise it reads the next page after the last id. For example, with 25 items
	 * shown, it asks for up to 10 after item 25's id. refreshComplete stops the pull spinner.
	 */
	private void loadPublishes(final boolean reload,
			final boolean refreshComplete) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				final List<PublishInfo> list = proxy.loadPublishes(
						reload ? null : getLastPublishId(), 10);

				// A reload is applied even when it is empty, so the list gets cleared; an empty
				// page on append changes nothing.
				if (reload || (list != null && !list.isEmpty())) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (reload) {
								publishes.clear();
							}

							if (list != null && !list.isEmpty()) {
								publishes.addAll(list);
							}

							// A publish that was playing but dropped out after a reload has its
							// audio stopped.
							if (pendingPlayInfo != null
									&& indexOfPublish(pendingPlayInfo) < 0) {
								stopAudio();
							}

							adapter.notifyDataSetChanged();
							scheduleRefreshMode();

							if (refreshComplete) {
								pullRefreshList.onRefreshComplete();
							}
						}
					});
				} else {
					// No cached items follow, so the proxy is asked to fetch from the network.
					// When that returns true, the spinner stays up until the result message
					// triggers reloadPublishes.
					if (!proxy.requestList(false)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								scheduleRefreshMode();

								if (refreshComplete) {
									pullRefreshList.onRefreshComplete();
								}
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * After 100 ms on the subclass handler, it enables both pull directions if the proxy reports
	 * more items after the last id, and pull-down only if not.
	 */
	private void scheduleRefreshMode() {
		this.publishHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (proxy.removePublish(getLastPublishId())) {
					pullRefreshList.setMode(Mode.BOTH);
				} else {
					pullRefreshList.setMode(Mode.PULL_FROM_START);
				}
			}
		}, 100);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_list_back_btn: {
			this.finish();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only asks for fresh data; the list is refilled when the result message leads to
	 * reloadPublishes.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		LogManager.debug(TAG, "onPullDownToRefresh");
		this.proxy.requestList(true);
	}

	/**
	 * Appends the next cached page and stops the footer spinner when it is done.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		LogManager.debug(TAG, "onPullUpToRefresh");
		this.loadPublishes(false, true);
	}

	@Override
	public void onItemClick2(int index, PublishInfo publishInfo) {
		this.openPublish(publishInfo);
	}

	@Override
	public void onTextExpandChanged(boolean isExpanded, int position,
			PublishInfo activityInfo) {
		// A collapse is stored as false in the same map.
		this.likeStates.put(activityInfo.getId(), isExpanded);
		if (isExpanded) {
			this.listView.setSelection(position + 1);
		}
	}

	@Override
	public void onVoiceAction(int position, PublishInfo activityInfo) {
		this.playAudio(activityInfo);
	}

	@Override
	public void onImageClick(int position, PublishInfo activityInfo,
			int selectIndex) {
		this.imageViewer.previewPhotos(activityInfo.getImages(), selectIndex);
	}

	@Override
	public void onLikeClick(PublishListItemView itemView, int index,
			PublishInfo publishInfo) {
		// Asks for the opposite of the current like state; the result arrives in
		// publishEventHandler.
		this.likeManager.likePublish(!publishInfo.isLiked(), publishInfo);
	}

	@Override
	public void onCommentClick(PublishListItemView itemView, int index,
			PublishInfo publishInfo) {
		this.openPublish(publishInfo);
	}

	@Override
	public void onShareClick(PublishListItemView itemView, int index,
			PublishInfo publishInfo) {
		// The loading dialog is dismissed later by sharePublish or onShareFailed.
		this.showLoading();
		this.publishManager.getShareUrl(publishInfo);
	}

	@Override
	public void onResendClick(int position, PublishInfo publishInfo) {
		this.publishManager.createPublish(publishInfo);
	}

	@Override
	public void onMoreClick(int position, PublishInfo publishInfo) {
	}

	@Override
	public void onDeleteClick(int position, PublishInfo publishInfo) {
		this.publishManager.deleteActivity(publishInfo);
	}

	/**
	 * Always stops the spinner, but only error code 20000001 shows the no-internet toast; other
	 * codes fail silently.
	 */
	protected void onLoadFailed(int errorCode) {
		this.pullRefreshList.onRefreshComplete();

		if (errorCode == 20000001) {
			ToastUtils.showToast(R.string.common_no_internet);
		}
	}

	protected void reloadPublishes(boolean reload) {
		this.loadPublishes(reload, true);
	}

	/**
	 * Matches by uuid rather than by id as indexOfPublish does. Only the first match is replaced,
	 * and a publish that is not in the list is ignored.
	 */
	protected void updatePublish(PublishInfo publish) {
		if (publish == null) {
			return;
		}

		synchronized (this.publishes) {
			int index = 0;
			for (PublishInfo temp : this.publishes) {
				if (temp.getUuid().equals(publish.getUuid())) {
					this.publishes.set(index, publish);
					this.adapter.notifyDataSetChanged();
					break;
				}
				index++;
			}
		}
	}

	/**
	 * Shows the message only when the failed publish is in this list; DefaultErrorInfo builds it
	 * from the code and the alert_publish_failed string.
	 */
	protected void onPublishFailed(PublishInfo publishInfo, int errorCode) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode, this);
			ToastUtils.showToast(errorInfo
					.getErrorMessage(R.string.alert_publish_failed));
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Plays only if the downloaded publish is still the pending one. After a cancel or a newer
	 * tap, the holder is empty or holds another id and nothing plays.
	 */
	protected void onAudioDownloadFinished(PublishInfo publish) {
		if (publish == null || this.pendingDownload.info == null) {
			return;
		}

		synchronized (this.pendingDownload) {
			if (this.pendingDownload.info.getId() == publish.getId()) {
				this.pendingPlayInfo = this.pendingDownload.info;
				this.pendingDownload.info = null;

				this.audioPlayer.play(publish.getAudio().getLocalUrl(),
						this.audioState);
			}
		}
	}

	/**
	 * Uses the same matching and playback as onAudioDownloadFinished, for the other
	 * download-complete message.
	 */
	protected void onAudioDownloadSucceeded(PublishInfo publish) {
		if (publish == null || this.pendingDownload.info == null) {
			return;
		}

		synchronized (this.pendingDownload) {
			if (this.pendingDownload.info.getId() == publish.getId()) {
				this.pendingPlayInfo = this.pendingDownload.info;
				this.pendingDownload.info = null;

				this.audioPlayer.play(publish.getAudio().getLocalUrl(),
						this.audioState);
			}
		}
	}

	/**
	 * Swaps in the new object at the index of the item with the same id; unknown publishes are
	 * ignored.
	 */
	protected void replacePublish(PublishInfo publishInfo) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.publishes.set(index, publishInfo);
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Besides removing the row, it stops audio if the playing file is this publish's file and
	 * clears a pending download of it, so a later completion message cannot play a removed item.
	 */
	protected void removePublish(PublishInfo publishInfo) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.dismissLoading();

			PublishInfo removeInfo = this.publishes.get(index);
			this.publishes.remove(index);
			this.adapter.notifyDataSetChanged();

			if (this.audioState.isPlaying()
					&& removeInfo.getAudio() != null
					&& removeInfo.getAudio().getLocalUrl() != null
					&& removeInfo.getAudio().getLocalUrl()
							.equalsIgnoreCase(this.audioState.getAudioPath())) {
				this.audioPlayer.stop();
			}

			synchronized (this.pendingDownload) {
				if (this.pendingDownload.info != null
						&& removeInfo.getId() == this.pendingDownload.info
								.getId()) {
					this.pendingDownload.info = null;
				}
			}
		}
	}

	/**
	 * Reacts only to publishes in this list, so failures for other screens' items show no toast
	 * here.
	 */
	protected void onDeleteFailed(PublishInfo publishInfo, int errorCode) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.dismissLoading();
			ToastUtils.showToast(R.string.alert_delete_publish_failed);
		}
	}
	

	/**
	 * Dismisses the loading dialog started by an action such as voting, then redraws; publishes
	 * not in the list are ignored.
	 */
	protected void refreshItem(PublishInfo publishInfo) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.dismissLoading();
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onVoteSubmit(PublishInfo publishInfo,
			ArrayList<WZVoteOption> chosenOptions) {
		// The dialog is dismissed later by refreshItem or onVoteFailed.
		this.showLoading();
		this.publishManager.sendVote(publishInfo, chosenOptions);
	}

	protected void onVoteFailed(PublishInfo publishInfo, int errorCode) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.dismissLoading();
			// Error code 1000004 gets the dedicated alert_vote_only_one message; every other code
			// goes through DefaultErrorInfo.
			if (errorCode == 1000004) {
				ToastUtils.showToast(this.getResources().getString(
						R.string.alert_vote_only_one));
			} else {
				DefaultErrorInfo errorInfo = new DefaultErrorInfo(errorCode,
						this);
				ToastUtils.showToast(errorInfo
						.getErrorMessage(R.string.alert_vote_failed));
			}
		}
	}

	/**
	 * The dialog needs the share helper, which exists only between onResume and onPause, and a
	 * non-empty URL; otherwise only the loading dialog is dismissed.
	 */
	protected void sharePublish(PublishInfo publishInfo, String shareUrl) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.dismissLoading();

			if (this.shareHelper != null && !TextUtils.isEmpty(shareUrl)) {
				this.shareHelper.showShareDialog(new PublishShareObject(
						publishInfo, AccountManager.getInstance()
								.getCurrentUser()), this, shareUrl);
			}
		}
	}

	protected void onShareFailed(PublishInfo publishInfo, int errorCode) {
		int index = this.indexOfPublish(publishInfo);
		if (index >= 0) {
			this.dismissLoading();
			// The message is chosen by checking connectivity now; errorCode is not read.
			if (!NetworkUtils.isNetworkConnected(this)) {
				ToastUtils.showToast(R.string.common_no_internet);
			} else {
				ToastUtils.showToast(R.string.alert_share_failed);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 根据requestCode获取相应的SsoHandler
		UMSsoHandler ssoHandler = this.shareService.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Message 100013 with a UserInfo payload redraws the whole list; other messages are ignored.
	 */
	private Handler userEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100013: {
				if (msg.obj instanceof UserInfo) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Receives like results from CommentManager. Code 600013 carries the publish, and 600014
	 * carries a Bundle with "publish_info" and "error_code". Both redraw only when the publish is
	 * listed, and 600014 also shows a toast for error 1000004 or 20000001.
	 */
	private Handler publishEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 600013: {
				if (msg.obj instanceof PublishInfo) {
					PublishInfo publish = (PublishInfo) msg.obj;
					int index = indexOfPublish(publish);
					if (index >= 0) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 600014: {
				if (msg.obj instanceof Bundle) {
					Bundle bundle = (Bundle) msg.obj;
					PublishInfo publish = (PublishInfo) bundle
							.getSerializable("publish_info");

					int index = indexOfPublish(publish);
					if (index >= 0) {
						adapter.notifyDataSetChanged();

						int errorCode = bundle.getInt("error_code");
						if (errorCode == 1000004) {
							ToastUtils
									.showToast(getResources().getString(
											R.string.like_only_one));
						} else if (errorCode == 20000001) {
							ToastUtils
									.showToast(getString(R.string.common_no_internet));
						}
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Linear search by id that returns the first match, or -1 for null or an absent publish.
	 */
	private int indexOfPublish(PublishInfo publishInfo) {
		int index = -1;
		if (publishInfo != null) {
			int count = 0;
			for (PublishInfo temp : this.publishes) {
				if (temp.getId() == publishInfo.getId()) {
					index = count;
					break;
				}
				count++;
			}
		}
		return index;
	}

	/**
	 * A publish with status 1 only shows the alert_publish_sending toast; any other status opens
	 * the detail screen with the publish under "publish_info".
	 */
	private void openPublish(PublishInfo publishInfo) {
		if (publishInfo.getStatus() == 1) {
			ToastUtils.showToast(R.string.alert_publish_sending);
		} else {
			Intent intent = new Intent(this, PublishDetailActivity.class);
			intent.putExtra("publish_info", publishInfo);
			this.startActivity(intent);
		}
	}

	private void stopAudio() {
		if (this.audioState.isPlaying()) {
			this.audioPlayer.stop();
		}
	}

	/**
	 * Called at the start of onCreate and must not return null; scheduleRefreshMode posts to it.
	 */
	protected abstract Handler createHandler();

	/**
	 * Must not return null, or initAdapter throws.
	 */
	protected abstract ShowListProxy createProxy();

	/**
	 * The returned text becomes the screen title.
	 */
	protected abstract String clearLoadingState();

	/**
	 * May return null, in which case no empty view is set.
	 */
	protected abstract View createEmptyView();
}
