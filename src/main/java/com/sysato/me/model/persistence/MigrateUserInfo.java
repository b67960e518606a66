/*
 * Maps the user table of the older database and converts each row into a new, unsaved DBUserInfo.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * User table of the version 1 database, read only by DatabaseManager.migrate.
 */
@Table(id = "_id", name = "woo_user")
public class MigrateUserInfo extends Model {
	@Column(name = "user_id")
	public Long _user_id;
	@Column(name = "nick_name")
	public String _nick_name;
	@Column(name = "icon_url")
	public String _icon_url;
	@Column(name = "phone")
	public String _phone;
	@Column(name = "email")
	public String _email;
	@Column(name = "birthday")
	public String _birthday;
	@Column(name = "gender")
	public String _gender;
	@Column(name = "description")
	public String _description;
	@Column(name = "address")
	public String _address;
	@Column(name = "location")
	public String _location;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;

	/**
	 * Fills only the twelve columns the old table has; role, follower count, the binding flags,
	 * logged_from and the rest stay null. _gender is copied as text unchanged, so
	 * DBUserInfo.convertUserInfo later parses it and skips it when it is not a number.
	 */
	public DBUserInfo convertUserInfo() {
		DBUserInfo user = new DBUserInfo();
		user._user_id = _user_id;
		user._nick_name = _nick_name;
		user._icon_url = _icon_url;
		user._phone = _phone;
		user._email = _email;
		user._birthday = _birthday;
		user._gender = _gender;
		user._description = _description;
		user._address = _address;
		user._location = _location;
		user._create_time = _create_time;
		user._update_time = _update_time;
		return user;
	}
}
