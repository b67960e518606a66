/*
 * In-memory friend store: updateUsers appends to or replaces an internal list, and loadUsers
 * serves slices of that list starting after a given user, matched by user id.
 */
package com.sysato.me.data.user;

import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

public class MemoryFriendSource extends FriendSource {
	
	private static final long serialVersionUID = 1784841670962102594L;
	
	private ArrayList<UserInfo> users;
	
	public MemoryFriendSource(long aSourceId) {
		
		super(aSourceId);
		users = new ArrayList<UserInfo>();
	}

	@Override
	public void updateUsers(ArrayList<UserInfo> aUserList, boolean aReset) {
		
		// The lock is taken on the list passed in, not on the stored list.
		synchronized (aUserList) {
			
			if (aReset) {
				users.clear();
			}
			
			users.addAll(aUserList);
		}
		
	}

	@Override
	public ArrayList<UserInfo> loadUsers(UserInfo aLastUser, int aCount) {
		
		// An empty store returns null, which FriendPager treats as a failed load.
		int startPos = -1;
		
		if (users.size() > 0) {
			startPos = 0;
		} else {
			return null;
		}
		
		// Start right after the last loaded user; from the beginning if it is not found.
		if (aLastUser != null) {
			
			int i = 0;
			boolean found = false;
			
			for (UserInfo user : users) {
				if (user.getUserId() == aLastUser.getUserId()) {
					found = true;
					startPos = i + 1;
					break;
				}
				
				++i;
			}
			
			if (found == false) {
				startPos = 0;
			}
		}
		
		ArrayList<UserInfo> result = new ArrayList<UserInfo>();
		// Copies at most aCount users. With 50 stored and the last user at index 19, a count of 20
		// gives indexes 20 to 39; with it at 44, only 45 to 49 are returned. A count of 0 or less
		// gives an empty list.
		for (int index = startPos; index < startPos + aCount; ++index) {
			
			if (users.size() <= index) {
				break;
			}
			
			result.add(users.get(index));
		}
		
		return result;
	}
}
