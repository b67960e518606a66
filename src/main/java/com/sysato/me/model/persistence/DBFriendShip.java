/*
 * ActiveAndroid row in friend_ship_info for one friend of a given owner, filled from a UserInfo
 * plus the owner's id. The no-argument constructor leaves the columns unset so the library can
 * fill them when it loads a row.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sysato.me.model.vo.UserInfo;

@Table(id = "_id", name = "friend_ship_info")
public class DBFriendShip extends Model {
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "friend_id")
	public Long _friend_id;
	@Column(name = "friend_user_id")
	public Long _friend_user_id;
	@Column(name = "alias")
	public String _alias;
	@Column(name = "status")
	public int _status;
	@Column(name = "disturb_mode")
	public Boolean _disturb_mode;
	

	public DBFriendShip(){
		
	}
	
	/**
	 * userInfo must be non-null, since each field is read from it without a check; ownerId is
	 * stored exactly as passed.
	 */
	public DBFriendShip(UserInfo userInfo, Long ownerId){
		_owner_id = ownerId;
		_friend_id = userInfo.getFriendId();
		_friend_user_id = userInfo.getUserId();
		_alias = userInfo.getAlias();
		_status = userInfo.getFriendStatus();
		_disturb_mode = userInfo.isDisturbTurnOn();
	}
	
}
