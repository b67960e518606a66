/*
 * Maps the friend table of the older database so each row can be copied into a DBFriendShip.
 * convertFriendShip copies every column field by field and returns a new, unsaved object; saving
 * it is left to the caller.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Friend table of the version 1 database, read only by DatabaseManager.migrate.
 */
@Table(id = "_id", name = "woo_friendship")
public class MigrateFriendShip extends Model {
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "friend_id")
	public Long _friend_id;
	@Column(name = "friend_user_id")
	public Long _friend_user_id;
	@Column(name = "alias")
	public String _alias;
	/**
	 * A primitive int, so it is copied across as a number and is never null.
	 */
	@Column(name = "status")
	public int _status;
	@Column(name = "disturb_mode")
	public Boolean _disturb_mode;

	public DBFriendShip convertFriendShip() {
		DBFriendShip friendShip = new DBFriendShip();
		friendShip._owner_id = _owner_id;
		friendShip._friend_id = _friend_id;
		friendShip._friend_user_id = _friend_user_id;
		friendShip._alias = _alias;
		friendShip._status = _status;
		friendShip._disturb_mode = _disturb_mode;
		return friendShip;
	}
}
