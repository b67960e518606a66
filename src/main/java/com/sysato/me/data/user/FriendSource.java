/*
 * Contract FriendPager relies on: loadUsers returns up to aCount users following aLastUser (null
 * meaning from the start), and updateUsers stores a list, replacing existing users when aReset.
 */
package com.sysato.me.data.user;

import com.sysato.me.model.vo.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class FriendSource implements Serializable {
	
	private static final long serialVersionUID = 448958829581677230L;
	
	protected long sourceId;

	public FriendSource(long aSourceId) {
		
		sourceId = aSourceId;
	}
	
	public abstract ArrayList<UserInfo> loadUsers(UserInfo aLastUser, int aCount);
	
	public abstract void updateUsers(ArrayList<UserInfo> aUserList, boolean aReset);
}
