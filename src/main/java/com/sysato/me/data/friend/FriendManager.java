/*
 * Keeps an in-memory map from user id to user record for the signed-in account, filled from the
 * database once start runs and kept in step with the record held by the FriendManager in the
 * data.user package. Lookups prefer that other manager's record, and cacheUserInfo merges new data
 * into both places. The two refresh methods post a paged friend task to the dispatcher's handler.
 * Their callbacks post list updates back to it before notifying listeners with numeric event
 * codes: 300001 or 300002 for the joined list, 300005 or 300006 for the unjoined one.
 */
package com.sysato.me.data.friend;

import android.content.Context;
import android.os.Bundle;

import com.sysato.me.config.WooApplication;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;
import com.sysato.me.data.user.FriendPager;
import com.sysato.me.data.user.FriendTask;
import com.sysato.me.dao.UserInfoDao;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendManager extends MessageDispatcher {

	private static final String LOG_TAG = FriendManager.class.getSimpleName();

	private static FriendManager instance = null;

	private long currentUserId;

	private HashMap<Long, UserInfo> userCache = new HashMap<Long, UserInfo>();

	/**
	 * The first call fixes the account user id and starts the dispatcher with the application
	 * context. After resetInstance, the next call builds a fresh manager for whatever account id
	 * is current then.
	 */
	public static FriendManager getInstance() {
		if (instance == null) {
			instance = new FriendManager(AccountManager.getInstance().getUserId());
			instance.start(WooApplication.getInstance().getApplicationContext());
		}

		return instance;
	}

	public static void resetInstance() {
		instance = null;
	}

	public FriendManager(long userId) {
		this.currentUserId = userId;
	}

	public FriendPager getFriendList() {
		LogManager.info(LOG_TAG, "Get user list ");

		return new FriendPager(this.currentUserId);
	}

	@Override
	public void start(Context context) {
		// The started flag makes repeated start calls no-ops, so the database is read into the
		// cache once per instance.
		if (!this.started) {
			super.start(context);

			// load cached users from the database
			this.loadUsersFromStore();
		}
	}

	private void loadUsersFromStore() {

		// The load runs as a posted runnable, so lookups made right after start may miss users
		// until it has run.
		this.handler.post(new Runnable() {

			@Override
			public void run() {
				ArrayList<UserInfo> users = UserInfoDao.getAllUserInfos();
				if (users == null || users.isEmpty()) {
					return;
				}

				synchronized (FriendManager.this.userCache) {
					for (UserInfo user : users) {
						// Records with the same id overwrite each other, so the last one in the
						// list wins.
						FriendManager.this.userCache.put(user.getUserId(), user);
					}
				}
			}
		});

	}

	public UserInfo getUserInfo(long userId) {
		// try to get friend info first, if not exist, then check userCache.
		UserInfo user = com.sysato.me.data.user.FriendManager.getInstance().getUserInfo(userId);
		if (user == null) {
			user = this.userCache.get(userId);
		}

		return user;
	}

	/**
	 * When the id is already cached, the stored object is updated in place, so anyone holding that
	 * reference sees the new data; otherwise the given object itself becomes the entry. A null
	 * user throws on getUserId.
	 */
	public void cacheUserInfo(UserInfo user) {
		UserInfo cached = this.userCache.get(user.getUserId());
		if (cached == null) {
			this.userCache.put(user.getUserId(), user);
		}
		else {
			cached.updateUserInfo(user);
		}

		UserInfo friend = com.sysato.me.data.user.FriendManager.getInstance().getUserInfo(user.getUserId());
		if (friend != null) {
			friend.updateUserInfo(user);
		}
	}

	public void refreshJoinedFriends(final FriendPager pager) {
		LogManager.info(LOG_TAG, "Refresh activity friend joined.");

		FriendTask.ActivityJoinedCallback callback = new FriendTask.ActivityJoinedCallback() {

			@Override
			public void onJoined(final FriendPager joinedPager, final ArrayList<UserInfo> joinedUsers) {
				FriendManager.this.handler.post(new Runnable() {

					@Override
					public void run() {
						// The source is updated before listeners hear 300001, so they read the new
						// users from the pager they receive.
						joinedPager.getSource().updateUsers(joinedUsers, true);
						FriendManager.this.notifyListeners(300001, joinedPager);
					}
				});
			}

			@Override
			public void onComplete() {
				// Completion goes through the error path with code 10000001, so listeners receive
				// 300002 with that code under "user_error".
				onError(10000001);
			}

			@Override
			public void onError(int errorCode) {
				Bundle data = new Bundle();
				data.putSerializable("friend_joined_list", pager);
				data.putInt("user_error", errorCode);
				FriendManager.this.notifyListeners(300002, data);
			}
		};

		FriendTask task = FriendTask.newActivityJoinedTask(this.context, pager, callback);

		this.handler.post(task);
	}

	/**
	 * Same flow as refreshJoinedFriends, but it uses the "more" task, passes false to updateUsers
	 * and reports 300005 or 300006.
	 */
	public void refreshUnjoinedFriends(final FriendPager pager) {
		LogManager.info(LOG_TAG, "Refresh activity friend joined.");

		FriendTask.ActivityJoinedMoreCallback callback = new FriendTask.ActivityJoinedMoreCallback() {

			@Override
			public void onJoinedMore(final FriendPager joinedPager, final ArrayList<UserInfo> joinedUsers) {
				FriendManager.this.handler.post(new Runnable() {

					@Override
					public void run() {
						joinedPager.getSource().updateUsers(joinedUsers, false);
						FriendManager.this.notifyListeners(300005,
								joinedPager);
					}
				});
			}

			@Override
			public void onComplete() {
				onError(10000001);
			}

			@Override
			public void onError(int errorCode) {
				Bundle data = new Bundle();
				data.putSerializable("friend_joined_list", pager);
				data.putInt("user_error", errorCode);
				FriendManager.this.notifyListeners(300006, data);
			}
		};

		FriendTask task = FriendTask.newActivityJoinedMoreTask(this.context, pager, callback);

		this.handler.post(task);
	}
}
