/*
 * Keeps the logged-in user's friend list and pending-friend list in the local store in step with
 * the server and with push events, and reports each outcome to listeners as a numeric event code.
 * Each public operation builds a FriendTask with a callback and posts it to the handler from
 * MessageDispatcher. Success callbacks post a second Runnable, so store writes and most
 * notifications run on that handler too. Push events come in through the FriendListener methods,
 * and a shared instance is bound to the account's user id when it is first created.
 */
package com.sysato.me.data.user;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.dao.FriendDao;
import com.sysato.me.model.response.ContactFriend;
import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.vo.Contact;
import com.sysato.me.model.vo.MatchContact;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.receiver.FriendListener;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendManager extends MessageDispatcher implements FriendListener {

	private final static String TAG = FriendManager.class.getSimpleName();
	/**
	 * Created by the first getInstance call and dropped by clearInstance, so the next getInstance
	 * picks up whatever user id the account then reports.
	 */
	private static FriendManager instance = null;

	private long userId;	// 登录用户id
	private String keyword = null;
	private int newFriendCount = 0;	// 新的朋友数

	public FriendManager(long userId) {
		this.userId = userId;
		// Registers this object for push friend events as soon as it is built, before start is
		// called.
		PushReceiver.setFriendListener(this);
	}

	public static FriendManager getInstance() {
		if (instance == null) {
			// The user id is read once here and keys every later store query, so a changed login
			// needs clearInstance first.
			instance = new FriendManager(AccountManager.getInstance().getUserId());
			instance.start(WooApplication.getInstance().getApplicationContext());
		}

		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}

	@Override
	public void start(Context context) {
		// Guards against starting the base dispatcher twice when start is called again on an
		// instance that is already running.
		if (!started) {
			super.start(context);
		}
	}
	
	public void setNewFriendCount(int count) {
		newFriendCount = count;
		// Listeners get only the event code, with no payload, and must read the new value through
		// getNewFriendCount.
		notifyEmpty(100024);
	}
	
	public int getNewFriendCount() {
		return newFriendCount;
	}

	public boolean isDisturbOn(long friendId){
		UserInfo userInfo = FriendDao.loadFriend(friendId, userId);
		// A friend with no stored row counts as not muted.
		return userInfo != null ? userInfo.isDisturbTurnOn() : false;
	}

	public UserInfo getUserInfo(long friendId) {
		UserInfo result = null;

		// Confirmed friends are checked first, then pending friends, so a user in both tables
		// resolves to the friend row; null means neither table has them.
		result = FriendDao.loadFriend(friendId, userId);
		if (result == null) {
			result = FriendDao.loadNewFriend(friendId, userId);
			if (result == null) {
				result = null;
			}
		}

		return result;
	}

	public String getAlias(long friendId) {
		String result = null;

		UserInfo userInfo = getUserInfo(friendId);
		if (userInfo != null) {
			result = userInfo.getAlias();
		}

		return result;
	}

	public ArrayList<UserInfo> getCachedFriends() {
		ArrayList<UserInfo> friends = FriendDao.loadFriends(userId);
		return friends;
	}

	public ArrayList<UserInfo> getCachedNewFriends() {
		ArrayList<UserInfo> newFriends = FriendDao.loadNewFriends(userId);
		return newFriends;
	}

	// refresh friend list
	public void refreshFriendList() {

		LogManager.info(TAG, "refreshFriendList");

		FriendTask.FriendListCallback callback = new FriendTask.FriendListCallback() {

			@Override
			public void onComplete() {
				// Completion and errors share event 100001, so listeners tell them apart only by
				// the 10000001 code.
				notifyListeners(100001, 10000001);
			}

			@Override
			public void onError(int errorCode) {
				notifyListeners(100001, errorCode);
			}

			@Override
			public void onLoaded(final ArrayList<UserInfo> friendList) {
				// Posted so the diff and the store writes run on the handler rather than on the
				// callback's thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						ArrayList<UserInfo> cachedFriends = getCachedFriends();

						HashMap<Long, UserInfo> friendMap = new HashMap<Long, UserInfo>();
						ArrayList<UserInfo> deletedFriends = new ArrayList<UserInfo>();
						for (UserInfo userInfo : friendList) {
							friendMap.put(userInfo.getUserId(), userInfo);
						}

						// Cached friends missing from the server list count as deleted; for
						// example, cached {1,2,3} against server {2,3,4} yields {1}, which is
						// removed and announced with 100012.
						if (cachedFriends != null && !cachedFriends.isEmpty()) {
							for (UserInfo userInfo : cachedFriends) {
								if (!friendMap.containsKey(userInfo.getUserId())) {
									deletedFriends.add(userInfo);
								}
							}
						}

						for (UserInfo userInfo : deletedFriends) {
							removeFriend(userInfo);
							notifyListeners(100012, userInfo);
						}

						// Saves the whole server list after the deletions, so new and changed
						// friends are stored as well.
						FriendDao.saveFriendShips(friendList, userId);

						notifyEmpty(100002);
					}
				});

			}
		};

		FriendTask asyncTask = FriendTask.newAddedFriendsTask(context, callback);
		handler.post(asyncTask);
	}

	public void refreshNewFriendList() {
		LogManager.info(TAG, "refreshNewFriendList");

		// When no one is logged in nothing is posted, and listeners receive no event at all.
		if (AccountManager.getInstance().isLoggedIn()) {
			FriendTask.FriendShipListCallback callback = new FriendTask.FriendShipListCallback() {

				@Override
				public void onComplete() {
					notifyListeners(100003, 10000001);
				}

				@Override
				public void onError(int errorCode) {
					notifyListeners(100003, errorCode);
				}

				@Override
				public void onFriendShipsLoaded(final ArrayList<FriendShip> friendShips) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Pending rows with status 1 or 2 are cleared before the fresh list is
							// saved, so requests the server no longer returns disappear; rows with
							// any other status are kept.
							FriendDao.deleteNewFriendsByStatus(1, userId);
							FriendDao.deleteNewFriendsByStatus(2, userId);
							FriendDao.saveNewFriends(friendShips, userId);
							notifyEmpty(100004);
						}
					});

				}
			};

			FriendTask asyncTask = FriendTask.newPendingFriendsTask(context, callback);
			handler.post(asyncTask);
		}
	}

	public void addUserAsFriend(UserInfo user, String msg) {
		LogManager.info(TAG, "addUserAsFriend: " + user.getUserId());

		FriendTask.AddFriendCallback callback = new FriendTask.AddFriendCallback() {

			@Override
			public void onComplete() {
				// Completion is routed through onError, so listeners see event 100006 with code
				// 10000001 rather than a separate event.
				onError(10000001);
			}

			@Override
			public void onAdded(final FriendShip friendShip) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						FriendDao.saveNewFriend(friendShip, userId);
						UserInfo addedFriend = new UserInfo(friendShip);
						notifyListeners(100005, addedFriend);
						notifyEmpty(100004);
						// A status of 0 means the request took effect at once, so the user is also
						// stored as a friend and the friend list event is fired.
						if (addedFriend.getFriendStatus() == 0) {
							FriendDao.saveFriendShip(addedFriend, userId);
							notifyEmpty(100002);
						}
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				notifyListeners(100006, errorCode);
			}

		};

		FriendTask asyncTask = FriendTask.newAddFriendTask(context, user, msg, callback);
		handler.post(asyncTask);
	}

	public void addPendingFriend(UserInfo user) {
		LogManager.info(TAG, "addPendingFriend: " + user.getUserId());

		FriendTask.AddFriendCallback callback = new FriendTask.AddFriendCallback() {

			@Override
			public void onComplete() {
				onError(10000001);
			}

			@Override
			public void onAdded(final FriendShip friendShip) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						FriendDao.saveNewFriend(friendShip, userId);
						UserInfo addedFriend = new UserInfo(friendShip);
						// Accepting a pending request always writes both the pending row and the
						// friend row.
						FriendDao.saveFriendShip(addedFriend, userId);
						notifyListeners(100007, addedFriend);
						notifyEmpty(100004);
						notifyEmpty(100002);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				notifyListeners(100008, errorCode);
			}

		};

		FriendTask asyncTask = FriendTask.newFriendInfoTask(context, user, callback);
		handler.post(asyncTask);
	}

	public void deleteFriend(final UserInfo user) {
		LogManager.info(TAG, "deleteFriend: " + user.getUserId());

		FriendTask.RemoveFriendCallback callback = new FriendTask.RemoveFriendCallback() {

			@Override
			public void onComplete() {
				onError(10000001);
			}

			@Override
			public void onError(int errorCode) {
				notifyListeners(100010, errorCode);
			}

			@Override
			public void onRemoved() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeFriend(user);
						notifyListeners(100009, user);
					}
				});
			}

		};

		FriendTask asyncTask = FriendTask.newRemoveFriendTask(context, user, callback);
		handler.post(asyncTask);
	}

	public void updateFriend(final UserInfo user) {
		LogManager.info(TAG, "updateFriend: " + user.getUserId());

		FriendTask.AddFriendCallback callback = new FriendTask.AddFriendCallback() {

			@Override
			public void onComplete() {
				onError(10000001);
			}

			@Override
			public void onAdded(FriendShip friendShip) {
				// The UserInfo is built on the callback's thread, and only the save and the
				// notifications are posted.
				final UserInfo updatedFriend = new UserInfo(friendShip);
				handler.post(new Runnable() {
					@Override
					public void run() {
						FriendDao.saveFriendShip(updatedFriend, userId);
						notifyEmpty(100014);
						notifyListeners(100013, updatedFriend);
					}
				});
			}

			@Override
			public void onError(int errorCode) {
				// A 404 means the friend no longer exists on the server, so they are removed
				// locally and announced with 100012, the same as a deletion found by
				// refreshFriendList.
				if (errorCode == 404) {
					removeFriend(user);
					notifyListeners(100012, user);
				}
				else {
					notifyListeners(100015, errorCode);
				}
			}

		};

		FriendTask asyncTask = FriendTask.newUpdateFriendTask(context, user, callback);
		handler.post(asyncTask);
	}

	public void searchFriend(String keywords) {
		LogManager.info(TAG, "searchFriend: " + keywords);

		searchFriends(keywords, null);
	}

	private void searchFriends(String keywords, String lastPageToken) {
		// Any non-empty page token marks a follow-up page; this flag selects events 100018 and
		// 100019 instead of 100016 and 100017.
		final boolean hasArgLastPageToken = TextUtils.isEmpty(lastPageToken) ? false : true;

		FriendTask.SearchFriendCallback callback = new FriendTask.SearchFriendCallback() {

			@Override
			public void onComplete() {
				if (hasArgLastPageToken) {
					notifyListeners(100019, 10000001);
				}
				else {
					notifyListeners(100017, 10000001);
				}

			}

			@Override
			public void onError(int errorCode) {
				if (hasArgLastPageToken) {
					notifyListeners(100019, errorCode);
				}
				else {
					notifyListeners(100017, errorCode);
				}
			}

			@Override
			public void onSearched(final ArrayList<UserInfo> friendList, String lastPageToken) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (friendList != null) {
							for (UserInfo userInfo : friendList) {
								// Copies the stored alias and friend status onto each search
								// result, so users already known locally show their local
								// relationship.
								UserInfo localInfo = getUserInfo(userInfo.getUserId());
								if (localInfo != null) {
									userInfo.setAlias(localInfo.getAlias());
									userInfo.setFriendStatus(localInfo.getFriendStatus());
								}
							}
						}

						if (hasArgLastPageToken) {
							notifyListeners(100018, friendList);
						}
						else {
							notifyListeners(100016, friendList);
						}
					}
				});

			}
		};

		FriendTask asyncTask = FriendTask.newSearchFriendTask(context, keywords, lastPageToken, callback);
		handler.post(asyncTask);
	}

	public void importContactFriend(final ArrayList<Contact> contacts) {
		LogManager.info(TAG, "importContactFriend: " + contacts.size());

		FriendTask.ImportContactsCallback callback = new FriendTask.ImportContactsCallback() {
			@Override
			public void onComplete() {
				reportImportFailure(10000001);
			}

			@Override
			public void onError(int errorCode) {
				reportImportFailure(errorCode);
			}

			@Override
			public void onImported(final ArrayList<ContactFriend> contactFriendList) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						matchContacts(contacts, contactFriendList);
					}
				});

			}

			private void reportImportFailure(int errorCode) {
				LogManager.info(TAG, "Import contact failed");
				notifyListeners(100023, errorCode);
			}
		};

		FriendTask asyncTask = FriendTask.newImportContactsTask(context, contacts, callback);
		handler.post(asyncTask);
	}

	private void matchContacts(ArrayList<Contact> contacts, ArrayList<ContactFriend> contactFriendList) {
		LogManager.info(TAG, "Import contact success: " + contactFriendList.size());

		HashMap<String, MatchContact> matchContactMap = new HashMap<String, MatchContact>();
		for (ContactFriend contactFriend : contactFriendList) {
			// Skips the logged-in user's own account when a contact matches it.
			if (contactFriend.getFriend().getId() == userId) {
				continue;
			}

			MatchContact matchContact = new MatchContact();
			matchContact.setPhoneName(contactFriend.getPhone_name());
			UserInfo userInfo = new UserInfo(contactFriend.getFriend());
			userInfo.setAlias(contactFriend.getAlias());
			userInfo.setFriendStatus(contactFriend.getStatus());
			matchContact.setUserInfo(userInfo);
			// Keyed by the matched user's phone; when two results share a phone, the later one
			// replaces the earlier.
			matchContactMap.put(matchContact.getUserInfo().getPhone(), matchContact);
		}

		ArrayList<MatchContact> matchContactList = new ArrayList<MatchContact>();
		// The output follows the order of the device contacts and drops contacts with no match;
		// two contacts with the same phone add the same MatchContact twice, carrying the sort key
		// of the last one.
		for (Contact contact : contacts) {
			if (matchContactMap.containsKey(contact.getPhone())) {
				MatchContact matchContact = matchContactMap.get(contact.getPhone());
				matchContact.setSortKey(contact.getSortKey());
				matchContactList.add(matchContact);
			}
		}

		notifyListeners(100022, matchContactList);
	}

	@Override
	public boolean onFriendAccepted(final FriendShip friendShip) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				FriendDao.saveNewFriend(friendShip, userId);
				final UserInfo theAddedFriend = new UserInfo(friendShip);
				notifyListeners(100011, theAddedFriend);
				notifyEmpty(100004);
			}
		});

		// The count is raised at once on the calling thread, while the store write happens later
		// on the handler.
		setNewFriendCount(newFriendCount + 1);

		return true;
	}

	@Override
	public boolean onFriendResult(boolean isAccept, final FriendShip friendShip) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				FriendDao.saveNewFriend(friendShip, userId);
				UserInfo userInfo = new UserInfo(friendShip);
				FriendDao.saveFriendShip(userInfo, userId);

				// Unlike onFriendAccepted, the count is raised inside the posted Runnable, after
				// both rows are saved.
				setNewFriendCount(newFriendCount + 1);

				notifyListeners(100021, userInfo);
				notifyEmpty(100004);
				notifyEmpty(100002);
			}
		});
		return true;
	}

	@Override
	public void onFriendDeleted(FriendShip friendship) {

	}

	@Override
	public boolean onUserBlocked(final UserInfo userInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Blocking is handled like a deletion, clearing both tables and the chat thread.
				removeFriend(userInfo);
				notifyListeners(100012, userInfo);
			}
		});
		return true;
	}

	@Override
	public boolean onUserUnblocked(final UserInfo userInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Unblocking writes the friend row back and announces it with the same event as a
				// profile update.
				FriendDao.saveFriendShip(userInfo, userId);
				notifyListeners(100013, userInfo);
			}
		});
		return true;
	}

	/**
	 * Deletes the user's pending row and friend row, then resets the chat thread with them; each
	 * path that drops a friend goes through this method.
	 */
	private void removeFriend(UserInfo user) {
		FriendDao.deleteNewFriend(user.getUserId(), userId);
		FriendDao.deleteFriendShip(user.getUserId(), userId);
		ChatMessageManager.getInstance().resetThread(user.getUserId());
	}

}
