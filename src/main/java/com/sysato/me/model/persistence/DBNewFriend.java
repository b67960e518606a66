/*
 * Stores a FriendShip response for an owner as a new_friend_info row. Only this constructor fills
 * the row, and the class has no method that converts it back; _friend_group_id is set by neither
 * constructor.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sysato.me.model.response.FriendShip;

@Table(id = "_id", name = "new_friend_info")
public class DBNewFriend extends Model {
	@Column(name = "friend_group_id")
	public Long _friend_group_id;
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "friend_id")
	public Long _friend_id;
	@Column(name = "friend_user_id")
	public Long _friend_user_id;
	@Column(name = "status")
	public Integer _status;
	@Column(name = "alias")
	public String _alias;
	@Column(name = "comment")
	public String _comment;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;
	
	public DBNewFriend(){
		
	}
	
	public DBNewFriend(FriendShip friendShip, Long ownerId){
		_owner_id = ownerId;
		_friend_id = friendShip.getId();
		// friendShip.getFriend() must be non-null, since its id is read without a check.
		_friend_user_id = friendShip.getFriend().getId();
		_status = friendShip.getStatus();
		_alias = friendShip.getAlias();
		_comment = friendShip.getComment();
		_create_time = friendShip.getCreate_time();
		_update_time = friendShip.getUpdate_time();
	}
	
}
