/*
 * Hosts the four-tab home screen: a ScrollableViewPager of home, chat, discover and center
 * fragments, a bottom tab bar with an alert icon per tab, and a post button. onCreate registers a
 * Handler listener on each of six singleton managers and an EventBus subscription. Once a user is
 * logged in, it also registers four broadcast receivers; onDestroy undoes all of these. Launch
 * intents, from onNewIntent or restored state too, become a start page plus deep links. Share
 * links start async requests whose replies reach the Handlers and are matched against the pending*
 * fields. Badge counts are recomputed from manager counters whenever a Handler, receiver, EventBus
 * event or onResume signals a change.
 */
package com.sysato.me.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.api.base.TimeRange;
import com.sysato.me.account.AccountManager;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MessageNotifier;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.notification.SystemManager;
import com.sysato.me.notification.UpgradeDownloader;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.receiver.WalletNotice;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.activity.common2.VoteOptionCache;
import com.sysato.me.ui.adapter.MemberPagerAdapter;
import com.sysato.me.util.AppUtils;
import com.sysato.me.util.BitmapUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.wallet.IntValue;
import com.sysato.me.wallet.TradeOrder;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.model.response.UpgradeVersion;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.CheckinOutOfApp;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.activity.account.NewCommerRecommendAccountActivity;
import com.sysato.me.ui.activity.activity.ActivityCheckInDetailActivity;
import com.sysato.me.ui.activity.common.AccountErrorDialogActivity;
import com.sysato.me.ui.activity.common.NewVersionDialogActivity;
import com.sysato.me.ui.activity.common.ServerUpgradingDialogActivity;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.friend.FriendsNewActivity;
import com.sysato.me.ui.activity.log.PublishChooseActivity;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.activity.wallet.WalletTranscationDetailActivity;
import com.sysato.me.ui.base.WZFragmentActivity;
import com.sysato.me.ui.fragment.DiscoverFragment;
import com.sysato.me.ui.fragment.HomePageFragment;
import com.sysato.me.ui.fragment.WooCenterFragment;
import com.sysato.me.ui.fragment.WooChatFragment;
import com.sysato.me.ui.view.ScrollableViewPager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class HomeActivity extends WZFragmentActivity {

	/**
	 * Tag for the LogManager calls in this activity.
	 */
	private static final String logTag = HomeActivity.class.getSimpleName();

	private ScrollableViewPager viewPager;

	private View selectedTabView;
	private View tab1Item;
	private View tab2Item;
	private View tab3Item;
	private View tab4Item;
	private View tab1AlertIcon;
	private View tab2AlertIcon;
	private View tab3AlertIcon;
	private View tab4AlertIcon;

	private FragmentPagerAdapter pagerAdapter;
	private Fragment currentFragment = null;
	/**
	 * Page to show, set from the launch intent by handleLaunchIntent; it is -1 only before the
	 * first intent is handled.
	 */
	private int currentPageIndex = -1;

	private UpgradeReceiver upgradeReceiver;
	private AccountErrorReceiver accountErrorReceiver;
	private ServerUpgradingReceiver serverUpgradingReceiver;
	private NewMessageReceiver newMessageReceiver;

	/**
	 * Field names here do not follow the manager types: groupManager holds the FriendManager,
	 * friendManager the CommentManager and applyManager the GroupManager; each Handler is
	 * registered with the manager declared above it and removed in onDestroy.
	 */
	private AccountManager userManager;
	private UserProfileHandler userProfileHandler;
	private FriendAccountManager connectionManager;
	private InfoHandler infoHandler;
	private PublishManager publishManager;
	private PublishHandler publishHandler;
	private FriendManager groupManager;
	private GroupHandler groupHandler;
	private CommentManager friendManager;
	private FriendHandler friendHandler;
	private GroupManager applyManager;
	private ApplyHandler applyHandler;

	/**
	 * Id or uuid of a shared publish awaiting its detail reply; PublishHandler opens the detail
	 * only while this is non-empty, then clears it, so later replies are ignored.
	 */
	private String pendingPublishId = null;
	/**
	 * Uuid of a shared user profile being fetched; UserProfileHandler acts only on replies whose
	 * user_uuid equals it.
	 */
	private String pendingUserUuid = null;
	/**
	 * Shared check-in being submitted; PublishHandler consumes it when the check-in result
	 * arrives.
	 */
	private CheckinOutOfApp pendingCheckin;

	private RelativeLayout rootLayout;

	/**
	 * Tab order is index 0 home, 1 chat, 2 discover, 3 center, matching the tab ids, onPageChanged
	 * and setTabBadge.
	 */
	private ArrayList<Fragment> fragments;
	private HomePageFragment homePageFragment;
	private WooChatFragment chatFragment;
	private DiscoverFragment discoverFragment;
	private WooCenterFragment centerFragment;

	static {
		// Runs once when the class is loaded, before any HomeActivity exists.
		BitmapUtils.getMaxTextureSize();
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An unrecognised view id falls through to index 0, the home tab.
			int index = 0;

			switch (v.getId()) {
				case R.id.home_tab_item_1:
					index = 0;
					break;
				case R.id.home_tab_item_2:
					index = 1;
					break;
				case R.id.home_tab_item_3:
					index = 2;
					break;
				case R.id.home_tab_item_4:
					index = 3;
					break;
				default:
					break;
			}

			// Clicking the tab already shown does nothing, so the page is not reselected and the
			// saved page is not rewritten.
			if (index != viewPager.getCurrentItem()) {
				selectPage(index);
			}
		}

	};

	private View.OnClickListener postClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// A zero delay runs the action on a later turn of the main loop, after this click
			// callback has returned.
			publishHandler.postDelayed(openPublishAction, 0);
		}
	};

	Runnable openPublishAction = new Runnable() {

		@Override
		public void run() {
			// Open a new post activity.
			Intent intent = new Intent(getBaseContext(), PublishChooseActivity.class);
			startActivity(intent);
			// Slides the publish screen up while the home screen stays still.
			overridePendingTransition(R.anim.publish_translate_up, R.anim.no_translate);
		}
	};

	/**
	 * Moves the pager and updates tab state together; if the pager is already on index nothing
	 * runs, which is why initViews marks the first tab selected itself for the starting page 0.
	 */
	private void selectPage(int index) {
		if (viewPager.getCurrentItem() != index) {
			viewPager.setCurrentItem(index);
			onPageChanged(index);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Empties the vote option cache each time the home screen is created.
		VoteOptionCache.clearAll();
		
		userManager = AccountManager.getInstance();
		userProfileHandler = new UserProfileHandler();
		// Listeners are added before the login check, so onDestroy can remove them even when this
		// activity finishes straight away to show login.
		userManager.addListener(userProfileHandler);

		connectionManager = FriendAccountManager.getInstance();
		infoHandler = new InfoHandler();
		connectionManager.addListener(infoHandler);

		publishManager = PublishManager.getInstance();
		publishHandler = new PublishHandler();
		publishManager.addListener(publishHandler);

		groupManager = FriendManager.getInstance();
		groupHandler = new GroupHandler();
		groupManager.addListener(groupHandler);

		friendManager = CommentManager.getInstance();
		friendHandler = new FriendHandler();
		friendManager.addListener(friendHandler);

		applyManager = GroupManager.getInstance();
		applyHandler = new ApplyHandler();
		applyManager.addListener(applyHandler);

		// Subscribes onEventMainThread; paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);

		rootLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.activity_home, null);
		setContentView(rootLayout);

		// Without a current user the activity redirects to login and finishes; receivers,
		// fragments and views are then never set up.
		if (userManager.getCurrentUser() == null) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else {
			// Fragments and the adapter must exist before initViews hands the adapter to the
			// pager, and chatFragment must exist before handleLaunchIntent may call it.
			initReceiversAndFragments();
			initViews();

			if (savedInstanceState != null) {
				// Restored state is copied into a fresh intent's extras so handleLaunchIntent
				// reads it like launch extras, for example start_page_index.
				Intent intent = new Intent();
				intent.putExtras(savedInstanceState);
				setIntent(intent);
			}

			handleLaunchIntent();
			selectPage(currentPageIndex);

			userManager.refreshAuthToken();
			new InitTask().execute();
			new SyncTask().execute();

			if (userManager.isNewComerGuideShown()) {
				MessageQueue queue = Looper.myQueue();
				// The idle handler runs once the main queue has nothing left to do, after the
				// first layout. Returning false removes it, so the recommendation screen opens
				// only once; the flag is cleared first for the same reason.
				queue.addIdleHandler(new MessageQueue.IdleHandler() {

					@Override
					public boolean queueIdle() {
						userManager.setNewComerGuideShown(false);
						Intent intent = new Intent(HomeActivity.this, NewCommerRecommendAccountActivity.class);
						startActivity(intent);
						return false;
					}
				});

			}
		}
	}

	/**
	 * Runs when UserProfileHandler receives message 700020; it fires refresh requests across the
	 * managers, whose results arrive later through their listeners.
	 */
	private void clearLoadingState() {
		userManager.fetchUserInfo(0L);
		NotificationSettings.getInstance().fetchSettings();
		groupManager.refreshFriendList();
		GroupManager.getInstance().syncGroupList();
		GroupManager.getInstance().requestPermissionGroups();
		FriendAccountManager.getInstance().refreshFriendList();
		ChatMessageManager.getInstance().resendPendingMessages();
		userManager.fetchMissedNotifications();
		publishManager.refreshPublishes();

		if (NotificationSettings.getInstance().isAutoUpdateLocation()) {
			onSessionReset();
		}
	}

	private void onSessionReset() {
	}

	private class SyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs on a background thread; onPostExecute then calls onTaskDone on the main thread,
		 * which does nothing.
		 */
		protected Boolean doInBackground(Void... params) {
			return runTask(params);
		}

		protected void onPostExecute(Boolean result) {
			onTaskDone(result);
		}

		protected Boolean runTask(Void... params) {
			markFirstRun();
			return true;
		}

		protected void onTaskDone(Boolean result) {

		}

		/**
		 * Asks UpgradeDownloader to check for an upgrade, passing true; the outcome is not read
		 * here.
		 */
		private void markFirstRun() {
			UpgradeDownloader upgradeDownloader = UpgradeDownloader.getInstance();
			upgradeDownloader.checkUpgrade(true);
		}
	}

	private class InitTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {
			// Deletes old log files off the main thread; the result is always true.
			return initLogger(params);
		}

		protected void onPostExecute(Boolean result) {
			onInitDone(result);
		}

		protected Boolean initLogger(Void... params) {
			LogManager.deleteOldLogs();
			return true;
		}

		protected void onInitDone(Boolean result) {

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent lets handleLaunchIntent read the new extras, since getIntent
		// would otherwise still return the first launch intent.
		setIntent(intent);

		handleLaunchIntent();
		selectPage(currentPageIndex);
	}

	private void handleLaunchIntent() {
		Intent intent = getIntent();

		// Without start_page_index the page saved in AppSettings is used; the checks below may
		// override it with the chat tab.
		currentPageIndex = intent.getIntExtra("start_page_index", AppSettings.getInstance().getHomePageIndex());

		LocalMessage localMessage = (LocalMessage) intent.getSerializableExtra("new_message");
		if (localMessage != null) {
			// A pending chat message forces the chat tab, index 1, and hands the message to the
			// chat fragment.
			currentPageIndex = 1;
			chatFragment.setPendingPeer(localMessage);
		}

		WalletNotice walletNotice = (WalletNotice) intent.getSerializableExtra("wallet_event");
		if (walletNotice != null) {
			Intent i = new Intent(this, WalletTranscationDetailActivity.class);
			// The notice's detail is turned into a TradeOrder for the transaction detail screen.
			TradeOrder tradeInfo = TradeOrder.fromNo(walletNotice.detail);
			i.putExtra("trade_info", tradeInfo);
			startActivity(i);
		}

		ActivityRemind activityRemind = (ActivityRemind) intent.getSerializableExtra("enter_activity_remind");
		if (activityRemind != null) {
			currentPageIndex = 1;

			// Remind types 11 and 12 open the check-in detail when the activity or the check-in is
			// present; every other type marks the chat fragment for refresh. Either way the chat
			// tab is shown.
			if (activityRemind.getType() == 11
					|| activityRemind.getType() == 12) {
				if (activityRemind.getActivity() != null || activityRemind.getCheckIn() != null) {
					Intent i = new Intent(this, ActivityCheckInDetailActivity.class);
					i.putExtra("activity_info", activityRemind.getActivity());
					i.putExtra("check_info", activityRemind.getCheckIn());
					startActivity(i);
				}
			} else {
				chatFragment.setPendingRefresh(true);
			}
		}
		UserInfo applyFriend = (UserInfo) intent.getSerializableExtra("apply_friend");
		UserInfo approveInviateFriend = (UserInfo) intent.getSerializableExtra("approved_friend");

		// Either a friend application or an approved invitation opens the new-friends list.
		if( applyFriend != null || approveInviateFriend != null ){
			Intent i = new Intent(this, FriendsNewActivity.class);
			startActivity(i);
		}

		String sharedPublishUuid = intent.getStringExtra("share_publish_uuid");
		String sharedPublishId = intent.getStringExtra("share_publish_id");
		String sharedGroupId = intent.getStringExtra("share_group_id");
		String sharedUserUuid = intent.getStringExtra("share_user_uuid");
		CheckinOutOfApp sharedCheckinInfo = (CheckinOutOfApp) intent.getSerializableExtra("share_checkin_info");

		// The share extras form one chain: publish uuid or id first, then group id, then user
		// uuid, then check-in; at most one is handled per intent.
		if (!TextUtils.isEmpty(sharedPublishUuid) || !TextUtils.isEmpty(sharedPublishId)) {

			showLoading();

			PublishInfo publishInfo = new PublishInfo();
			// The uuid is preferred over the numeric id when both exist; pendingPublishId takes
			// whichever one was used.
			if (!TextUtils.isEmpty(sharedPublishUuid)) {
				publishInfo.setUuid(sharedPublishUuid);
				pendingPublishId = sharedPublishUuid;
			} else {
				// Long.valueOf throws NumberFormatException if the id is not a decimal number.
				publishInfo.setId(Long.valueOf(sharedPublishId));
				pendingPublishId = sharedPublishId;
			}

			publishManager.getPublishDetail(publishInfo);
		} else if (!TextUtils.isEmpty(sharedGroupId)) {

			GroupInfo groupInfo = new GroupInfo();
			groupInfo.setId(Long.valueOf(sharedGroupId));

			// Group shares are opened by an implicit action, so the target activity is resolved
			// from the manifest.
			Intent i = new Intent("com.sysato.me.ui.activity.group.VIEW_SHARE_GROUP_INTRACIRCLE_MARKET");
			i.putExtra("group_info", groupInfo);
			startActivity(i);
		} else if (!TextUtils.isEmpty(sharedUserUuid)) {

			// Set before the request so UserProfileHandler can match the reply's user_uuid.
			pendingUserUuid = sharedUserUuid;
			showLoading();

			userManager.fetchUserInfoByUuid(sharedUserUuid);
		} else if (sharedCheckinInfo != null) {

			pendingCheckin = sharedCheckinInfo;
			showLoading();

			// The check-in result comes back to PublishHandler as message 300085 or 300086.
			publishManager.checkInByCode(sharedCheckinInfo.checkinId, sharedCheckinInfo.checkinCode);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		SystemManager systemManager = SystemManager.getInstance();
		// The download channel is reported only while the manager says it has not been reported
		// yet.
		if (!systemManager.isDownloadChannelReported()) {
			systemManager.reportDownloadChannel();
		}

		// Badges are recomputed on every resume because counts may change while the screen is
		// hidden.
		refreshMessageBadge();
		refreshCenterBadge();

		// The center fragment's own badge is shown here only while it is the visible tab.
		if (currentFragment == centerFragment) {
			if (isVersionOutdated()) {
				centerFragment.showBadge();
			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// Frees the bitmaps held in Universal Image Loader's memory cache while the screen is not
		// visible.
		ImageLoader.getInstance().clearMemoryCache();
	}

	private void initViews() {

		viewPager = (ScrollableViewPager) findViewById(R.id.home_viewpager);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 4 is at least the number of other pages, so the pager keeps every fragment
		// alive when switching tabs.
		viewPager.setOffscreenPageLimit(4);

		tab1Item = findViewById(R.id.home_tab_item_1);
		tab1Item.setOnClickListener(tabClickListener);

		tab1AlertIcon = findViewById(R.id.home_tab_1_alert_icon);

		tab2Item = findViewById(R.id.home_tab_item_2);
		tab2Item.setOnClickListener(tabClickListener);

		tab2AlertIcon = findViewById(R.id.home_tab_2_alert_icon);

		tab3Item = findViewById(R.id.home_tab_item_3);
		tab3Item.setOnClickListener(tabClickListener);

		tab3AlertIcon = findViewById(R.id.home_tab_3_alert_icon);

		tab4Item = findViewById(R.id.home_tab_item_4);
		tab4Item.setOnClickListener(tabClickListener);

		tab4AlertIcon = findViewById(R.id.home_tab_4_alert_icon);

		// Matches the pager's initial page 0, since selectPage skips onPageChanged when the index
		// is unchanged.
		tab1Item.setSelected(true);
		selectedTabView = tab1Item;

		findViewById(R.id.home_tab_item_post_btn).setOnClickListener(postClickListener);
	}

	private void showUserGuide(int top) {
		final LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		final View guideView = inflater.inflate(R.layout.layout_user_guide_user_center, null);

		View groupTipImage = guideView.findViewById(R.id.user_center_guide_image);
		// Measuring with UNSPECIFIED specs gives the image's natural size before it is laid out.
		groupTipImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED));
		final int width = groupTipImage.getMeasuredWidth();
		// Centres the image vertically on the y position top: for top 800 and a measured height of
		// 200 the top margin is 700.
		int topMargin = top - groupTipImage.getMeasuredHeight() / 2;
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(0, topMargin, 0, 0);
		groupTipImage.setLayoutParams(params1);

		// Tapping anywhere on the full-screen overlay removes it.
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				rootLayout.removeView(guideView);
			}
		});

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(guideView, params);
	}

	private void initReceiversAndFragments() {

		upgradeReceiver = new UpgradeReceiver();
		accountErrorReceiver = new AccountErrorReceiver();
		newMessageReceiver = new NewMessageReceiver();
		serverUpgradingReceiver = new ServerUpgradingReceiver();

		IntentFilter filter = new IntentFilter("com.sysato.meUpgradeManager.UPGRADE_NEW_VERSION");
		// Priority orders the receivers of an ordered broadcast: higher values get it first and
		// may abort it.
		filter.setPriority(3);
		// From Android 13 (TIRAMISU) on, RECEIVER_NOT_EXPORTED keeps other apps from delivering
		// this broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(upgradeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(upgradeReceiver, filter);
		}

		IntentFilter accountFilter = new IntentFilter("com.sysato.me.broadcast.Account.ACCOUNT_ERROR");
		// Priority 5 lets this receiver see the account error first, so its abortBroadcast stops
		// lower-priority receivers.
		accountFilter.setPriority(5);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(accountErrorReceiver, accountFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(accountErrorReceiver, accountFilter);
		}

		IntentFilter newMessageFilter = new IntentFilter(
				"com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET");
		newMessageFilter.setPriority(3);
		registerReceiver(newMessageReceiver, newMessageFilter);

		IntentFilter serverFilter = new IntentFilter("com.sysato.me.broadcast.SERVER_UPGRADING");
		serverFilter.setPriority(1);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(serverUpgradingReceiver, serverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(serverUpgradingReceiver, serverFilter);
		}

		// Fragments 
		homePageFragment = new HomePageFragment();
		// Chat, discover and center fragments are shared instances from getInstance;
		// releaseFragments clears them in onDestroy so the next HomeActivity gets fresh ones.
		chatFragment = WooChatFragment.getInstance();
		discoverFragment = DiscoverFragment.getInstance();
		centerFragment = WooCenterFragment.getInstance();
		// The center fragment reports a y position through this callback, and the user guide
		// overlay is drawn at that height.
		centerFragment.setCountCallback(new WooCenterFragment.CountCallback() {
			@Override
			public void onSelected(int top) {
				showUserGuide(top);
			}
		});

		currentFragment = homePageFragment;

		// Insertion order fixes each fragment's tab index.
		fragments = new ArrayList<Fragment>();
		fragments.add(homePageFragment);
		fragments.add(chatFragment);
		fragments.add(discoverFragment);
		fragments.add(centerFragment);

		pagerAdapter = new MemberPagerAdapter(this, getSupportFragmentManager(), fragments);
	}

	@Override
	protected void onDestroy() {

		// Teardown order: EventBus first, then the manager listeners, the fragments and the
		// receivers.
		EventBus.getDefault().unregister(this);

		userManager.removeListener(userProfileHandler);
		connectionManager.removeListener(infoHandler);
		publishManager.removeListener(publishHandler);
		groupManager.removeListener(groupHandler);
		friendManager.removeListener(friendHandler);
		applyManager.removeListener(applyHandler);

		releaseFragments();

		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, as when onCreate redirected to login; the exception is swallowed.
		try {
			unregisterReceiver(upgradeReceiver);
			unregisterReceiver(accountErrorReceiver);
			unregisterReceiver(newMessageReceiver);
			unregisterReceiver(serverUpgradingReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	private void releaseFragments() {

		if (fragments != null) {
			fragments.clear();
		}

		WooChatFragment.clearInstance();
		DiscoverFragment.clearInstance();
		WooCenterFragment.clearInstance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = true;

		// Back opens the launcher instead of finishing, so this activity stays alive in the
		// background; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	private class AccountErrorReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.sysato.me.broadcast.Account.ACCOUNT_ERROR")) {
				// Stops lower-priority receivers of this ordered broadcast from also handling the
				// error.
				abortBroadcast();

				// 401 is used when the broadcast carries no error code.
				int errorCode = intent.getIntExtra("account_error_code", 401);

				Intent errorIntent = new Intent(HomeActivity.this, AccountErrorDialogActivity.class);
				errorIntent.putExtra("error_code", errorCode);
				startActivity(errorIntent);

				// Session data is cleared after the dialog has been started.
				AccountManager.getInstance().clearSessionData();
			}
		}
	}

	private class ServerUpgradingReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.sysato.me.broadcast.SERVER_UPGRADING")) {
				String infoStr = intent.getStringExtra("server_upgrading_info");

				Intent upgradingIntent = new Intent(HomeActivity.this, ServerUpgradingDialogActivity.class);
				if (!TextUtils.isEmpty(infoStr)) {
					Gson gson = new Gson();
					// The info string is parsed as JSON into a TimeRange, and Gson throws
					// JsonSyntaxException on malformed JSON; the dialog opens with or without the
					// parsed range.
					TimeRange timeRange = gson.fromJson(infoStr, TimeRange.class);
					if (timeRange != null) {
						upgradingIntent.putExtra("upgrading_info", timeRange);
					}
				}
				startActivity(upgradingIntent);
			}
		}
	}

	class NewMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET")) {
				// Consumes the ordered broadcast so lower-priority receivers do not also handle
				// the message.
				abortBroadcast();

				String messageId = intent.getStringExtra("new_message_id");

				LocalMessage localMessage = ChatMessageManager.getInstance().getMessageById(messageId);
				// Only messages the local store already holds trigger a chat reload, an in-app
				// notice and a badge refresh.
				if (localMessage != null) {
					chatFragment.loadChats();
					MessageNotifier messageNotifier = new MessageNotifier(HomeActivity.this, localMessage);
					messageNotifier.show();
					refreshMessageBadge();
				}
			}
		}
	}

	private class UserProfileHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 700023:
				// Replies must carry a Bundle; anything else is logged and dropped.
				if (!(msg.obj instanceof Bundle)) {
					LogManager.verbose(logTag, "Get profile by uuid success handle message should incloud a Bundle object");
					return;
				}

				Bundle bundle1 = (Bundle) msg.obj;
				String uuid1 = bundle1.getString("user_uuid");

				// Only the reply for the uuid stored by handleLaunchIntent ends the loading state
				// and opens the profile; replies for other uuids are left alone.
				if (!TextUtils.isEmpty(uuid1) && uuid1.equals(pendingUserUuid)) {

					dismissLoading();
					pendingUserUuid = null;

					UserInfo publisherInfo = (UserInfo) bundle1.getSerializable("user_info");
					if (publisherInfo != null) {
						Intent intent = new Intent(getBaseContext(), FriendInfoActivity.class);
						intent.putExtra("user_info", publisherInfo);
						startActivity(intent);
					}
				}
				break;
			case 700024:
				if (!(msg.obj instanceof Bundle)) {
					LogManager.verbose(logTag, "Get profile by uuid failed handle message should incloud a Bundle object");
					return;
				}

				Bundle bundle2 = (Bundle) msg.obj;
				String uuid2 = bundle2.getString("user_uuid");

				// On failure for the pending uuid, the loading state ends with a toast instead.
				if (!TextUtils.isEmpty(uuid2) && uuid2.equals(pendingUserUuid)) {

					dismissLoading();
					pendingUserUuid = null;

					ToastUtils.showToast(R.string.alert_get_friend_info_failed);
				}
				break;
			case 700020:
				clearLoadingState();
				break;
			default:
				break;
			}
		}
	}

	private class InfoHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// This message only recomputes the center badge.
			case 800013:
				refreshCenterBadge();
				break;
			default:
				break;
			}
		}
	}

	private class GroupHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 100024:
				refreshCenterBadge();
				break;
			default:
				break;
			}
		}
	}

	private class PublishHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 300012:

				Object object = msg.obj;

				// A detail reply opens PublishDetailActivity only while a shared publish is
				// pending, but loading is dismissed for any PublishInfo reply.
				if (object instanceof PublishInfo) {

					if (!TextUtils.isEmpty(pendingPublishId)) {
						PublishInfo publishInfo = (PublishInfo) object;
						Intent intent = new Intent(getBaseContext(), PublishDetailActivity.class);
						intent.putExtra("publish_info", publishInfo);
						startActivity(intent);

						pendingPublishId = null;
					}

					dismissLoading();
				}
				break;

			case 300013:
				dismissLoading();

				// The failure toast is shown only for a pending share request.
				if (!TextUtils.isEmpty(pendingPublishId)) {
					ToastUtils.showToast(R.string.alert_get_publish_detail_failed);
					pendingPublishId = null;
				}

				break;

			case 300030:

				dismissLoading();

				Object obj = msg.obj;

				// A UserInfo reply while a publish id is pending opens that user's profile.
				if (obj instanceof UserInfo) {

					if (!TextUtils.isEmpty(pendingPublishId)) {

						pendingPublishId = null;

						UserInfo userInfo = (UserInfo) obj;
						Intent intent = new Intent(getBaseContext(), FriendInfoActivity.class);
						intent.putExtra("user_info", userInfo);
						startActivity(intent);
					}
				}

				break;

			case 300043:
				refreshMessageBadge();
				break;
			// These three message codes all recompute the discover badge.
			case 300074:
				refreshDiscoverBadge();
				break;
			case 300075:
				refreshDiscoverBadge();
				break;
			case 300076:
				refreshDiscoverBadge();
				break;
			case 300085:
				// On check-in success loading is restarted and the activity's publish detail is
				// requested, with pendingPublishId set so the 300012 reply opens it; for
				// activityId 42, pendingPublishId becomes "42".
				if (pendingCheckin != null && msg.obj instanceof Long) {
					dismissLoading();
					showLoading();

					PublishInfo publishInfo = new PublishInfo();
					publishInfo.setId(pendingCheckin.activityId);
					pendingPublishId = pendingCheckin.activityId + "";
					publishManager.getPublishDetail(publishInfo);

					pendingCheckin = null;
				}
				break;
			case 300086:
				// On check-in failure a toast reports the error, and the activity detail is still
				// requested the same way as on success.
				if (pendingCheckin != null && msg.obj instanceof Bundle) {
					dismissLoading();

					Bundle bundle = (Bundle) msg.obj;
					int errorCode = bundle.getInt("publish_error", -1);

					switch (errorCode) {
					// Code 1000004 gets its own toast; any other code, including -1 when
					// publish_error is absent, becomes text through ActivityErrorInfo with the
					// generic check-in failure string as fallback.
					case 1000004:
						ToastUtils.showToast(R.string.alert_info_sign_up_device_conflict);
						break;
					default:
						int alertResId = R.string.alert_info_sign_up_check_in_failed;
						ActivityErrorInfo errorInfo = new ActivityErrorInfo(errorCode, getBaseContext());
						String msgStr = errorInfo.getErrorMessage(alertResId);
						ToastUtils.showToast(msgStr);
						break;
					}

					showLoading();

					PublishInfo publishInfo = new PublishInfo();
					publishInfo.setId(pendingCheckin.activityId);
					pendingPublishId = pendingCheckin.activityId + "";
					publishManager.getPublishDetail(publishInfo);

					pendingCheckin = null;
				}
			default:
				break;
			}
		}
	}

	private class FriendHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// Both message codes recompute the chat tab badge.
			case 600015:
			case 600016:
				refreshMessageBadge();
				break;
			default:
				break;
			}
		}
	}

	private class ApplyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 400054:
				refreshCenterBadge();
			default:
				break;
			}
		}
	}

	private class UpgradeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.sysato.meUpgradeManager.UPGRADE_NEW_VERSION")) {
				// Without has_new set to true the broadcast is ignored.
				boolean hasNew = intent.getBooleanExtra("has_new", false);
				if (hasNew) {
					if (isVersionOutdated()) {
						if (currentFragment == centerFragment) {
							centerFragment.showBadge();
						}
						refreshCenterBadge();
					}

					UpgradeVersion version = (UpgradeVersion) intent.getSerializableExtra("new_version");
					if (version != null) {
						// The dialog is skipped when the offered version matches, ignoring case,
						// the version stored to be ignored.
						String ignoreVersion = PreferenceStore.getString2("woozai_ignore_version");
						if (TextUtils.isEmpty(ignoreVersion) || !ignoreVersion.equalsIgnoreCase(version.getVersion())) {

							Intent versionIntent = new Intent(HomeActivity.this, NewVersionDialogActivity.class);
							versionIntent.putExtra("new_version", version);
							startActivity(versionIntent);
						}
					}
				}
			}
		}
	}

	public void onPageChanged(int index) {
		// Clearing the memory cache on each tab switch drops the bitmaps of the page left behind.
		ImageLoader.getInstance().clearMemoryCache();

        // The page is saved so that a later launch without start_page_index opens it.
        AppSettings.getInstance().setHomePageIndex(index);
        AppSettings.getInstance().saveToPreferences();

		if (selectedTabView != null) {
			selectedTabView.setSelected(false);
		}

		// For an index outside 0 to 3, selectedTabView and currentFragment keep their old values,
		// so the previous tab is selected again below.
		switch (index) {
			case 0:
				selectedTabView = tab1Item;
				currentFragment = homePageFragment;
				break;
			case 1:
				selectedTabView = tab2Item;
				currentFragment = chatFragment;
				break;
			case 2:
				selectedTabView = tab3Item;
				currentFragment = discoverFragment;
				break;
			case 3:
				selectedTabView = tab4Item;
				currentFragment = centerFragment;
				// On entry to the center tab its badge is shown when the installed version is
				// older than the stored one.
				if (isVersionOutdated()) {
					centerFragment.showBadge();
				}
				break;
			default:
				break;
		}

		selectedTabView.setSelected(true);
		// Only the discover tab keeps its banner loaded; any other tab unloads it.
		if (discoverFragment != null && currentFragment == discoverFragment) {
			discoverFragment.loadBanner();
		}
		if (discoverFragment != null && currentFragment != discoverFragment) {
			discoverFragment.unloadBanner();
		}
	}

	private void setTabBadge(Fragment fragment, int count) {
		// The position from the adapter picks the alert icon, and any value outside 0 to 3 leaves
		// all icons untouched. Only whether count is above zero matters, not its size.
		int position = pagerAdapter.getItemPosition(fragment);
		View alertView = null;

		switch (position) {
			case 0:
				alertView = tab1AlertIcon;
				break;

			case 1:
				alertView = tab2AlertIcon;
				break;

			case 2:
				alertView = tab3AlertIcon;
				break;

			case 3:
				alertView = tab4AlertIcon;
				break;

			default:
				break;
		}

		if (alertView != null) {
			if (count > 0) {
				alertView.setVisibility(View.VISIBLE);
			} else {
				alertView.setVisibility(View.GONE);
			}
		}
	}

	private boolean isVersionOutdated() {
		boolean ret = false;

		String currentVersion = AppUtils.getVersionName(getApplicationContext());
		// Versions are compared as text, ignoring case, character by character: installed "1.2.0"
		// against stored "1.3.0" differs at '2' versus '3', so the result is negative and the app
		// counts as outdated. With no stored value it is not outdated.
		String localVersion = PreferenceStore.getStringWithDefault("woozai_version", null);

		if (!TextUtils.isEmpty(localVersion)) {
			if (currentVersion.compareToIgnoreCase(localVersion) < 0) {
				ret = true;
			}
		}

		return ret;
	}

	private void refreshMessageBadge() {

		// Sum of the comment, like, remind and unread chat counts; every call also reloads the
		// chat list.
		int messageCount = friendManager.getCommentCount() + friendManager.getLikeCount() + publishManager.getRemindCount()
				+ ChatMessageManager.getInstance().getUnreadCount();
		setTabBadge(chatFragment, messageCount);
		chatFragment.loadChats();
	}

	private void refreshDiscoverBadge() {
		// Sum of the friend-joined, recommend and vote counts.
		int count = publishManager.getFriendJoinedCount() + publishManager.getRecommendCount() + publishManager.getVoteCount();
		setTabBadge(discoverFragment, count);
	}

	private void refreshCenterBadge() {
		// One is added for each of these: outdated version, official recommendation on, missing
		// password or phone, pending wallet events; the new friend and application counts are
		// added in full. Example: outdated, 2 new friends, no password and a wallet event give
		// 1+2+1+1 = 5, so the icon shows.
		int badgeCount = 0;

		if (isVersionOutdated()) {
			badgeCount++;
		}

		boolean enableRecommend = connectionManager.isRecommendOfficialEnabled();
		if (enableRecommend) {
			badgeCount++;
		}

		int newUserCount = groupManager.getNewFriendCount();
		int applyCount = applyManager.getTotalApplyCount();
		badgeCount += newUserCount + applyCount;

		UserInfo userInfo = userManager.getCurrentUser();
		if (userInfo != null) {
			if (!userInfo.isPasswordInit() || !userInfo.isPhoneBinded()) {
				badgeCount++;
			}
		}

		if (WalletManager.getInstance().hasPendingEvents()) {
			badgeCount += 1;
		}

		setTabBadge(centerFragment, badgeCount);
	}

	/**
	 * greenrobot EventBus calls this on the main thread for each posted IntValue; the value itself
	 * is not used.
	 */
	public void onEventMainThread(IntValue amount) {
		refreshCenterBadge();
	}
}
