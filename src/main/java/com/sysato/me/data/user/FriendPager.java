/*
 * Keeps an ordered, growing list of friends and pages through them from a FriendSource, which the
 * constructor always creates as a MemoryFriendSource. loadMore asks the source for users after the
 * last one held and appends them, while refresh clears everything and reloads from the start. Each
 * user is added both to the list and to an id map. The activity id and the string cursor are not
 * used by the paging here; FriendTask reads and sets them when loading friends who joined an
 * activity.
 */
package com.sysato.me.data.user;

import android.text.TextUtils;

import com.sysato.me.model.vo.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A FriendPager pages through the friends loaded from a {@link FriendSource}.
 * 
 */
public class FriendPager implements Serializable {

	private static final long serialVersionUID = -7520822475605037764L;

	/**
	 * Users in load order. getUsers hands out this list itself, so callers that edit it change the
	 * pager's state.
	 */
	private ArrayList<UserInfo> users;
	
	/**
	 * Keyed by user id. A user id loaded twice replaces its map entry, but the list keeps both
	 * copies.
	 */
	private LinkedHashMap<Long, UserInfo> usersById;

	private long sourceId;

	private long activityId;
	
	/**
	 * True only when the last load returned exactly the count requested. For example, asking for
	 * 20 and getting 20 gives true, and getting 13 gives false.
	 */
	private boolean hasMore;
	
	private FriendSource source;
	
	/**
	 * Next-page link that FriendTask stores from a response's page, or null when there is none;
	 * hasCursor treats null and empty the same.
	 */
	private String cursor;
	
	/**
	 * Constructor.
	 * 
	 * @param aSourceId Source id.
	 */
	public FriendPager(long aSourceId) {

		sourceId = aSourceId;
		users = new ArrayList<UserInfo>();
		usersById = new LinkedHashMap<Long, UserInfo>();
		// Users reach this source through getSource().updateUsers; the pager itself only reads
		// from it.
		source = new MemoryFriendSource(sourceId);
	}
	
	public void setCursor(String aCursor) {
		
		cursor = aCursor;
	}
	
	public String getCursor() {
		return cursor;
	}

	/**
	 * Load more friends.
	 * 
	 * @param aCount
	 *            Load friend count.
	 * @return Return if load more friends is successful.
	 */
	public boolean loadMore(int aCount) {
		
		boolean success = true;
		// The last loaded user is the anchor for the next page. When the list is empty it is null,
		// so the source starts from its first user.
		UserInfo user = users.size() > 0 ? users.get(users.size() - 1) : null;
		ArrayList<UserInfo> tempUserList = source.loadUsers(user, aCount);
		// A null or empty page leaves the list unchanged, ends paging and reports failure.
		if (tempUserList == null || tempUserList.isEmpty()) {
			hasMore = false;
			success = false;
		} else {
			
			hasMore = tempUserList.size() == aCount;
			for (UserInfo u : tempUserList) {
				users.add(u);
				usersById.put(u.getUserId(), u);
			}
		}
		
		return success;
	}
	
	/**
	 * Return if there are more friends to load.
	 * 
	 * @return true will return if has more; false will return otherwise.
	 */
	public boolean hasMore() {
		return hasMore;
	}
	
	public boolean hasCursor() {
		return !TextUtils.isEmpty(cursor);
	}

	public void refresh() {
		
		// Reload at least 20, or as many as are already shown if that is more. With 45 loaded, 45
		// are reloaded; with 7 loaded, 20 are requested.
		int aCount = 20;
		int size = users.size();
		
		if (size >= aCount) {
			aCount = size;
		}
		
		// Cleared before loading, so if the source returns nothing the pager ends up empty.
		users.clear();
		usersById.clear();

		ArrayList<UserInfo> tempUserList = source.loadUsers(null, aCount);
		if (tempUserList == null || tempUserList.isEmpty()) {
			hasMore = false;
		} else {
			
			hasMore = tempUserList.size() == aCount;
			for (UserInfo u : tempUserList) {
				users.add(u);
				usersById.put(u.getUserId(), u);
			}
		}
	}

	public int size() {
		return users.size();
	}
	
	public UserInfo getUser(int aIndex) {
		// An index out of range gives null instead of throwing.
		if (aIndex < 0 || users.size() <= aIndex) {
			return null;
		}
		
		return users.get(aIndex);
	}
	
	
	
	public long getActivityId() {
		return activityId;
	}
	
	public void setActivityId(long aActivityId) {
		activityId = aActivityId;
	}

	public FriendSource getSource() {
		return source;
	}

	public ArrayList<UserInfo> getUsers() {
		return users;
	}

}
