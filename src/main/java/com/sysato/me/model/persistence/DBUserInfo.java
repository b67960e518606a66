/*
 * Stores one user profile as an ActiveAndroid row in user_info and converts it to and from the
 * UserInfo value object. The UserInfo constructor copies each profile field into a column, and
 * convertUserInfo builds a fresh UserInfo from the columns. Gender is kept as text and logged_from
 * as an integer, and each is turned back into its typed form only when reading. A round trip
 * therefore keeps every field except where those two read-side conversions skip a value.
 */
package com.sysato.me.model.persistence;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sysato.me.model.vo.UserInfo;

/**
 * One row per user, keyed by user_id. Friend relations are kept apart in DBFriendShip and
 * DBNewFriend.
 */
@Table(id = "_id", name = "user_info")
public class DBUserInfo extends Model {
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
	@Column(name = "role")
	public Integer _role;
	@Column(name = "follower_count")
	public Integer _follower_count;
	@Column(name = "account_info")
	public String _account_info;
	@Column(name = "followed")
	public Boolean _followed;
	@Column(name = "password_init")
	public Boolean _password_init;
	@Column(name = "first_login")
	public Boolean _first_login;
	@Column(name = "wechat_binded")
	public Boolean _wechat_binded;
	@Column(name = "qq_binded")
	public Boolean _qq_binded;
	@Column(name = "weibo_binded")
	public Boolean _weibo_binded;
	@Column(name = "logged_from")
	public Integer _logged_from;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;

	public DBUserInfo() {
	}

	public DBUserInfo(UserInfo userInfo) {
		_user_id = userInfo.getUserIdObj();
		_nick_name = userInfo.getNickName();
		_icon_url = userInfo.getIconUrl();
		_phone = userInfo.getPhone();
		_email = userInfo.getEmail();
		_birthday = userInfo.getBirthday();
		// Gender is stored in its string form, as UserInfoDao does on update.
		if (userInfo.getGenderObj() != null) {
			// Reached only when a gender is present. Otherwise the column stays null, and
			// convertUserInfo leaves the UserInfo gender untouched.
			_gender = String.valueOf(userInfo.getGender());
		}
		_description = userInfo.getDescription();
		_address = userInfo.getAddress();
		_location = userInfo.getLocation();
		_role = userInfo.getRoleObj();
		_follower_count = userInfo.getFollowerCountObj();
		_account_info = userInfo.getAccountInfo();
		_followed = userInfo.getFollowedObj();
		_password_init = userInfo.getPasswordInit();
		_first_login = userInfo.getFirstLogin();
		_wechat_binded = userInfo.getWechatBindedObj();
		_qq_binded = userInfo.getQqBindedObj();
		_weibo_binded = userInfo.getWeiboBindedObj();
		_logged_from = userInfo.getLoggedFromObj();
		_create_time = userInfo.getCreateTime();
		_update_time = userInfo.getUpdateTime();
	}

	public UserInfo convertUserInfo() {
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(_user_id);
		userInfo.setNickName(_nick_name);
		userInfo.setIconUrl(_icon_url);
		userInfo.setPhone(_phone);
		userInfo.setEmail(_email);
		userInfo.setBirthday(_birthday);
		// Example: a column of "1" sets gender 1. A non-numeric string such as "male" throws
		// NumberFormatException, which is swallowed so the gender stays unset and the remaining
		// fields are still copied.
		if (!TextUtils.isEmpty(_gender)) {
			try {
				userInfo.setGender(Integer.parseInt(_gender));
			} catch (NumberFormatException ignore) {
			}
		}
		userInfo.setDescription(_description);
		userInfo.setAddress(_address);
		userInfo.setLocation(_location);
		userInfo.setRole(_role);
		userInfo.setFollowerCount(_follower_count);
		userInfo.setAccountInfo(_account_info);
		userInfo.setFollowed(_followed);
		userInfo.setPasswordInit(_password_init);
		userInfo.setFirstLogin(_first_login);
		userInfo.setWechatBinded(_wechat_binded);
		userInfo.setQqBinded(_qq_binded);
		userInfo.setWeiboBinded(_weibo_binded);
		// Guarded because intValue on a null column would throw; a stored integer is mapped back
		// through LoggedFrom.valueOf.
		if (_logged_from != null) {
			userInfo.setLoggedFrom(UserInfo.LoggedFrom.valueOf(_logged_from.intValue()));
		}
		userInfo.setCreateTime(_create_time);
		userInfo.setUpdateTime(_update_time);
		return userInfo;
	}
}
