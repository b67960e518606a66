/*
 * One-shot friend operations run as a Runnable. Each static factory sets a numeric taskType, a
 * callback of the matching interface, the context and an optional payload, and run dispatches on
 * taskType to a single FriendApi request. Each response listener checks the response meta: on
 * failure it calls onError with the meta code, otherwise it calls the typed callback. Transport
 * failures go to the shared errorListener. The list loads follow each page's next link, collecting
 * into instance lists before one final callback, and the pending load then continues into the
 * inviting list. The activity loads instead store the next link as the FriendPager cursor for a
 * later load-more task.
 */
package com.sysato.me.data.user;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.model.response.ContactFriend;
import com.sysato.me.model.response.FriendAddResponse;
import com.sysato.me.model.response.FriendListResponse;
import com.sysato.me.model.response.FriendNewResponse;
import com.sysato.me.model.response.FriendSearchResponse;
import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.response.FriendUpdateResponse;
import com.sysato.me.model.response.ImportFriendResponse;
import com.sysato.me.model.response.Page;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.UserProfile;
import com.sysato.me.model.vo.Contact;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.FriendApi;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;

public class FriendTask implements Runnable {
	
	/**
	 * The code passed to onError is either the server's meta code or one derived by
	 * NetworkErrorHelper from a transport error.
	 */
	public static interface FriendTaskCallback extends CompletionCallback {
		void onError(int aErrCode);
	}
	
	public static interface FriendListCallback extends FriendTaskCallback {
		void onLoaded(ArrayList<UserInfo> aFriendList);
	}
	
	public static interface FriendShipListCallback extends FriendTaskCallback {
		void onFriendShipsLoaded(ArrayList<FriendShip> aFriendShipList);
	}
	
	public static interface AddFriendCallback extends FriendTaskCallback {
		void onAdded(FriendShip aFriendShip);
	}
	
	public static interface RemoveFriendCallback extends FriendTaskCallback {
		void onRemoved();
	}
	
	public static interface SearchFriendCallback extends FriendTaskCallback {
		void onSearched(ArrayList<UserInfo> aUserList, String aNextUrl);
	}
	
	public static interface ImportContactsCallback extends FriendTaskCallback {
		void onImported(ArrayList<ContactFriend> aContactList);
	}
	
	public static interface ActivityJoinedCallback extends FriendTaskCallback {
		void onJoined(FriendPager aFriendPager, ArrayList<UserInfo> aJoinedList);
	}
	
	public static interface ActivityJoinedMoreCallback extends FriendTaskCallback {
		void onJoinedMore(FriendPager aFriendPager, ArrayList<UserInfo> aJoinedList);
	}
	
	/**
	 * Payload of the add-friend task (type 3).
	 */
	private static class FriendAddRequest {
		
		UserInfo user;
		String message;
		
		public FriendAddRequest(UserInfo aUser, String aMessage) {
			user = aUser;
			message = aMessage;
		}
	}
	
	/**
	 * Payload of the search task (type 7).
	 */
	private static class FriendSearchRequest {
		
		String keyword;
		String filter;
		
		public FriendSearchRequest(String aKeyword, String aFilter) {
			this.keyword = aKeyword;
			this.filter = aFilter;
		}
	}

	private FriendTaskCallback callback;
	
	/**
	 * Its type depends on taskType: FriendAddRequest for 3, UserInfo for 4, 5 and 6,
	 * FriendSearchRequest for 7, a Contact list for 8, FriendPager for 9 and 10, and null for 1
	 * and 2. Handlers cast it unchecked.
	 */
	private Object payload;
	
	/**
	 * 1 to 10, each set by one factory and matched by one case in run.
	 */
	private int taskType;
	
	/**
	 * Collects every page of added friends. This same list instance is passed to onLoaded.
	 */
	private ArrayList<UserInfo> addedFriends = new ArrayList<UserInfo>();
	
	/**
	 * Holds the pending friendships followed by the inviting ones, and is passed whole to
	 * onFriendShipsLoaded.
	 */
	private ArrayList<FriendShip> pendingFriends = new ArrayList<FriendShip>();
	
	/**
	 * Read only by errorListener, for NetworkErrorHelper.
	 */
	private Context context;
	
	/**
	 * Private, so every task comes from a factory that pairs taskType with the callback interface
	 * its handler casts to.
	 */
	private FriendTask() {
		
	}
	
	public static FriendTask newAddedFriendsTask(Context aContext, FriendListCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.callback = aCallback;
		task.context = aContext;
		task.taskType = 1;
		
		return task;
	}
	
	public static FriendTask newPendingFriendsTask(Context aContext, FriendShipListCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.callback = aCallback;
		task.context = aContext;
		task.taskType = 2;
		
		return task;
	}
	
	public static FriendTask newAddFriendTask(Context aContext, UserInfo aUser, String aMessage, AddFriendCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.callback = aCallback;
		task.context = aContext;
		task.taskType = 3;
		task.payload = new FriendAddRequest(aUser, aMessage);
		
		return task;
	}
	
	public static FriendTask newFriendInfoTask(Context aContext, UserInfo aUser, AddFriendCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.taskType = 4;
		task.payload = aUser;
		
		return task;
	}
	
	public static FriendTask newRemoveFriendTask(Context aContext, UserInfo aUser, RemoveFriendCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.taskType = 5;
		task.payload = aUser;
		
		return task;
	}
	
	public static FriendTask newUpdateFriendTask(Context aContext, UserInfo aUser, AddFriendCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.taskType = 6;
		task.payload = aUser;
		
		return task;
	}
	
	public static FriendTask newSearchFriendTask(Context aContext, String aKeyword, String aFilter, SearchFriendCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.taskType = 7;
		task.payload = new FriendSearchRequest(aKeyword, aFilter);
		
		return task;
	}
	
	public static FriendTask newImportContactsTask(Context aContext, ArrayList<Contact> aContactList, ImportContactsCallback aCallback) {
			
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.taskType = 8;
		task.payload = aContactList;
		
		return task;
	}
	
	public static FriendTask newActivityJoinedTask(Context aContext, FriendPager aFriendPager, ActivityJoinedCallback aCallback) {
			
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.payload = aFriendPager;
		task.taskType = 9;
		
		return task;
	}
	
	public static FriendTask newActivityJoinedMoreTask(Context aContext, FriendPager aFriendPager, ActivityJoinedMoreCallback aCallback) {
		
		FriendTask task = new FriendTask();
		task.context = aContext;
		task.callback = aCallback;
		task.payload = aFriendPager;
		task.taskType = 10;

		return task;
	}
	
	public void run() {

		// Each handler casts callback to the interface its factory accepted; a task built any
		// other way would fail with a ClassCastException.
		switch (taskType) {
		
		case 1:
			loadAddedFriends();
			break;
		case 2:
			loadPendingFriends();
			break;
		case 3:
			addFriend();
			break;
		case 4:
			fetchNewFriend();
			break;
		case 5:
			removeFriend();
			break;
		case 6:
			updateFriend();
			break;
		case 7:
			searchFriend();
			break;
		case 8:
			importContacts();
			break;
		case 9:
			loadJoinedFriends(true);
			break;
		case 10:
			loadMoreJoinedFriends();
			break;
		default:
			// Not reached by factory-made tasks, since every factory sets a type from 1 to 10.
			callback.onComplete();
			break;
		}
	}
	
	private void loadAddedFriends() {
		
		LogManager.info("FriendTask", "Get added friends");
		loadAddedFriendsPage(null);
	}
	
	private void loadAddedFriendsPage(final String aUrl) {
		
		Response.Listener<FriendListResponse> listener = new Response.Listener<FriendListResponse>() {

			@Override
			public void onResponse(FriendListResponse response) {
				
				// A failed page stops the chain, so onLoaded is never called and the pages already
				// collected are not delivered.
				if (response.getMeta().isSuccessed() == false) {
					callback.onError(response.getMeta().getCode());
				} else {
					// aUrl is null only for the first page, so the first response resets the list
					// and later pages append to it.
					handleAddedFriends(response, aUrl != null);
				}
			}
		};
		
		// The first argument is 0 here, 1 for pending pages and 2 for inviting pages. The null URL
		// asks for the first page.
		FriendApi.getFriends(0, aUrl, listener, errorListener);
	}
	
	private void handleAddedFriends(FriendListResponse aResponse, boolean aAppend) {
		
		ArrayList<FriendShip> friendShips = aResponse.getData();
		Page page = aResponse.getPage();
		ArrayList<UserInfo> friendList = new ArrayList<UserInfo>();
		
		if (friendShips != null) {
			for (FriendShip friendShip : friendShips) {
				friendList.add(new UserInfo(friendShip));
			}
		}
		
		if (aAppend == false) {
			addedFriends.clear();
		}
		
		addedFriends.addAll(friendList);
		
		// A non-empty next link fetches that page and defers the callback. With three pages,
		// onLoaded fires once, holding the friends from all three.
		if (page != null && !TextUtils.isEmpty(page.getNext())) {
			
			LogManager.info("FriendTask", "Get added friends next page: " + page.getNext());
			loadAddedFriendsPage(page.getNext());
			
		} else {

			LogManager.info("FriendTask", "Get added friends completed, " + addedFriends.size() + "friends.");
			((FriendListCallback)callback).onLoaded(addedFriends);
		}
	}
	
	private void loadPendingFriends() {
		
		LogManager.info("FriendTask", "Get pending friends");
		loadPendingFriendsPage(null);
	}
	
	private void loadPendingFriendsPage(final String aUrl) {
		
		Response.Listener<FriendListResponse> listener = new Response.Listener<FriendListResponse>() {

			@Override
			public void onResponse(final FriendListResponse response) {
				
				if (response.getMeta().isSuccessed() == false) {
					callback.onError(response.getMeta().getCode());
				} else {
					// Handling runs in an AsyncTask's doInBackground. The next request and the
					// final onFriendShipsLoaded are therefore issued from a background thread, not
					// the main thread.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... aParams) {
							handlePendingFriends(response, aUrl != null);
							return null;
						}
					}.execute();
				}
			}
		};
		
		FriendApi.getFriends(1, aUrl, listener, errorListener);
	}
	
	private void handlePendingFriends(FriendListResponse aResponse, boolean aAppend) {
		
		ArrayList<FriendShip> friendShips = aResponse.getData();
		Page page = aResponse.getPage();
		
		// The first pending page resets the shared list.
		if (aAppend == false) {
			pendingFriends.clear();
		}
		
		if (friendShips != null && friendShips.isEmpty() == false) {
			pendingFriends.addAll(friendShips);
		}
		
		if (page != null && !TextUtils.isEmpty(page.getNext())) {
			
			LogManager.info("FriendTask", "Get pending friends next page: " + page.getNext());
			loadPendingFriendsPage(page.getNext());
			
		} else {
			
			// Once the last pending page is handled, the chain moves on to the first inviting
			// page.
			LogManager.info("FriendTask", "Get inviting friends");
			loadInvitingFriendsPage(null);
		}
	}
	
	private void loadInvitingFriendsPage(final String aUrl) {
		
		Response.Listener<FriendListResponse> listener = new Response.Listener<FriendListResponse>() {

			@Override
			public void onResponse(final FriendListResponse response) {

				if (response.getMeta().isSuccessed() == false) {
					callback.onError(response.getMeta().getCode());
				} else {
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... aParams) {
							handleInvitingFriends(response, aUrl != null);
							return null;
						}
					}.execute();
				}
			}
		};
		
		FriendApi.getFriends(2, aUrl, listener, errorListener);
	}
	
	private void handleInvitingFriends(FriendListResponse aResponse, boolean aAppend) {
		
		ArrayList<FriendShip> friendShips = aResponse.getData();
		Page page = aResponse.getPage();
		
		// aAppend is not consulted, so inviting friendships always follow the pending ones in the
		// same list.
		if (friendShips != null && friendShips.isEmpty() == false) {
			pendingFriends.addAll(friendShips);
		}
		
		if (page != null && !TextUtils.isEmpty(page.getNext())) {
			
			LogManager.info("FriendTask", "Get inviting friends next page: " + page.getNext());
			loadInvitingFriendsPage(page.getNext());
			
		} else {
			
			((FriendShipListCallback)callback).onFriendShipsLoaded(pendingFriends);
		}
	}
	
	private void addFriend() {
		
		final FriendAddRequest request = (FriendAddRequest)payload;
		
		// A missing user ends the task with onComplete and no request.
		if (request.user == null) {
			
			callback.onComplete();
			
		} else {
			
			Response.Listener<FriendAddResponse> listener = new Response.Listener<FriendAddResponse>() {

				@Override
				public void onResponse(FriendAddResponse response) {

					if (response.getMeta().isSuccessed() == false) {

						int errCode = response.getMeta().getCode();
						LogManager.info("FriendTask", "Request add friend " + request.user.getUserId() + " failed -- " + errCode);
						callback.onError(errCode);
					} else {
						
						LogManager.info("FriendTask", "Request add friend " + request.user.getUserId() + " success");
						((AddFriendCallback)callback).onAdded(response.getData());
					}
				}
			};
			
			FriendApi.addFriend(request.user.getUserId(), request.message, listener, errorListener);
		}
	}
	
	private void fetchNewFriend() {
		
		// Without a user the task only completes; otherwise the result arrives through
		// AddFriendCallback.onAdded, like an add.
		if (payload == null) {
			callback.onComplete();
		} else {

			Response.Listener<FriendNewResponse> listener = new Response.Listener<FriendNewResponse>() {

				@Override
				public void onResponse(FriendNewResponse aResponse) {
					
					if (aResponse.getMeta().isSuccessed() == false) {

						int errCode = aResponse.getMeta().getCode();
						callback.onError(errCode);
					} else {

						((AddFriendCallback)callback).onAdded(aResponse.getData());
					}
				}
			};
			
			FriendApi.approveFriend(((UserInfo)payload).getUserId(), "", "", listener, errorListener);
		}
	}
	
	private void removeFriend() {
		
		// Without a user the task only completes and nothing is sent.
		if (payload == null) {
			callback.onComplete();
		} else {
			
			Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
				
				@Override
				public void onResponse(SimpleResponse aResp) {
				
					// A 404 failure counts as removed. Meta failing with code 404 calls onRemoved,
					// while code 500 calls onError(500).
					if (aResp.getMeta().isSuccessed() == false && aResp.getMeta().getCode() != 404) {
						
						int errCode = aResp.getMeta().getCode();
						callback.onError(errCode);
					} else {
						
						((RemoveFriendCallback)callback).onRemoved();
					}
				}
			};
			
			FriendApi.deleteFriend(((UserInfo)payload).getUserId(), listener, errorListener);
		}
	}
	
	private void updateFriend() {
		
		// Without a user the task only completes; otherwise the whole UserInfo is sent and the
		// returned friendship is passed to onAdded.
		if (payload == null) {
			callback.onComplete();
		} else {

			Response.Listener<FriendUpdateResponse> listener = new Response.Listener<FriendUpdateResponse>() {
				
				@Override
				public void onResponse(FriendUpdateResponse aResponse) {
					
					if (aResponse.getMeta().isSuccessed() == false) {
						
						int errCode = aResponse.getMeta().getCode();
						callback.onError(errCode);
					} else {
						
						((AddFriendCallback)callback).onAdded(aResponse.getData());
					}
				}
			};
			
			FriendApi.updateFriend((UserInfo)payload, listener, errorListener);
		}
	}
	
	private void searchFriend() {
		
		final FriendSearchRequest request = (FriendSearchRequest)payload;
		
		Response.Listener<FriendSearchResponse> listener = new Response.Listener<FriendSearchResponse>() {

			@Override
			public void onResponse(FriendSearchResponse response) {
				
				// Stays null when the response has no page, so the callback then gets no next
				// link.
				String nextPage = null;
				if (response.getMeta().isSuccessed() == false) {
					
					int errCode = response.getMeta().getCode();
					LogManager.info("FriendTask", "Search friend failed -- " + errCode);
					((SearchFriendCallback)callback).onError(errCode);
				} else {

					ArrayList<UserProfile> profileList = response.getData();
					
					// No results are reported as onSearched(null, null) rather than an empty list,
					// so callers must handle null.
					if (profileList == null || profileList.isEmpty()) {
						
						((SearchFriendCallback)callback).onSearched(null, null);
					} else {
						
						ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
						
						for (UserProfile profile : profileList) {
							userList.add(new UserInfo(profile));
						}
						
						// The next link is only read when there are results.
						if (response.getPage() != null) {
							nextPage = response.getPage().getNext();
						}

						((SearchFriendCallback)callback).onSearched(userList, nextPage);
					}
				}
			}
		};
		
		FriendApi.searchFriends(request.keyword, request.filter, listener, errorListener);
	}
	
	private void importContacts() {
		
		Response.Listener<ImportFriendResponse> listener = new Response.Listener<ImportFriendResponse>() {

			@Override
			public void onResponse(ImportFriendResponse response) {
				
				// The imported contact friends come straight from the response data, unconverted.
				if (response.getMeta().isSuccessed() == true) {
					((ImportContactsCallback)callback).onImported(response.getData());
				} else {
					int errCode = response.getMeta().getCode();
					LogManager.info("FriendTask", "Import contact friend failed -- " + errCode);
					callback.onError(errCode);
				}
			}
		};
		
		FriendApi.importFriends((ArrayList<Contact>)payload, listener, errorListener);
	}
	
	private void loadJoinedFriends(boolean aToUpdate) {
		
		// FriendPager supplies the activity id. It also receives the cursor once the response is
		// handled.
		final FriendPager friendPager = (FriendPager)payload;
		
		LogManager.info("FriendTask", "Get friend joined ");
		
		Response.Listener<FriendListResponse> listener = new Response.Listener<FriendListResponse>() {

			@Override
			public void onResponse(final FriendListResponse response) {
				
				if (response.getMeta().isSuccessed() == false) {
					int errCode = response.getMeta().getCode();
					LogManager.info("FriendTask", "Get friend joined failed -- " + errCode);
					callback.onError(errCode);
				} else {
					// The response is converted and stored on the pager in doInBackground, so
					// onJoined is called from a background thread.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... aParams) {
							handleActivityJoinedFriends(response);
							return null;
						}
					}.execute();
				}
			}
		};
		
		FriendApi.getFriendsJoinedActivity(friendPager.getActivityId(), listener, errorListener);
	}
	
	private void loadMoreJoinedFriends() {
		
		final FriendPager friendPager = (FriendPager)payload;
		// The cursor is read when the request is built. It comes from an earlier joined or
		// joined-more task on the same pager.
		final String nextUrl = friendPager.getCursor();
		
		Response.Listener<FriendListResponse> listener = new Response.Listener<FriendListResponse>() {

			@Override
			public void onResponse(final FriendListResponse response) {

				if (response.getMeta().isSuccessed() == false) {
					int errCode = response.getMeta().getCode();
					LogManager.info("FriendTask", "Load more friend joined failed -- " + errCode);
					callback.onError(errCode);
				} else {
					// As with the first load, onJoinedMore is called from a background thread.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... aParams) {
							handleActivityJoinedFriendsMore(response);
							return null;
						}
					}.execute();
				}
			}
		};
		
		FriendApi.getActivityFriends(nextUrl, friendPager.getActivityId(), listener, errorListener);
	}
	
	private void handleActivityJoinedFriends(FriendListResponse aResponse) {
		
		FriendPager friendPager = (FriendPager)payload;
		LogManager.info("FriendTask", "Get activity friend joined event success, activity_id: " + friendPager.getActivityId());
		
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		// Null data yields an empty list, but the cursor is still updated.
		if (aResponse.getData() != null) {
			for (FriendShip friendShip : aResponse.getData()) {
				userList.add(new UserInfo(friendShip));
			}
		}
		
		// Without a page the cursor becomes null, so hasCursor turns false and no further
		// load-more task has a link.
		if (aResponse.getPage() != null) {
			friendPager.setCursor(aResponse.getPage().getNext());
		} else {
			friendPager.setCursor(null);
		}
		
		((ActivityJoinedCallback)callback).onJoined(friendPager, userList);
	}
	
	private void handleActivityJoinedFriendsMore(FriendListResponse aResponse) {
		
		FriendPager friendPager = (FriendPager)payload;
		LogManager.info("FriendTask", "Load more activity friend joined event success, activity_id: " + friendPager.getActivityId());
		
		ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
		for (FriendShip friendShip : aResponse.getData()) {
			userList.add(new UserInfo(friendShip));
		}
		
		// The cursor advances to this response's next link, or to null when the response has no
		// page.
		if (aResponse.getPage() != null) {
			friendPager.setCursor(aResponse.getPage().getNext());
		} else {
			friendPager.setCursor(null);
		}
		
		((ActivityJoinedMoreCallback)callback).onJoinedMore(friendPager, userList);
	}
		
	/**
	 * Created with each task and shared by all its requests. When handleServerError returns true,
	 * this listener reports nothing, so the callback gets neither onError nor any other call.
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (NetworkErrorHelper.handleServerError(error, context) == false) {
				callback.onError(NetworkErrorHelper.getErrorCode(error));
			}
		}
	};
}
