/*
 * A serializable user model that merges a user's profile with the relation between that user and
 * the current user: friendship state, alias, comment, follow data, role and the bound login
 * accounts. Two constructors fill it, one from a FriendShip wrapping a friend's profile and one
 * from a bare UserProfile such as a search result. Every field is boxed, so null means "not
 * supplied". The primitive getters swap null for a default, while the *Obj getters expose the raw
 * null. updateUserInfo and clone depend on that null to decide which fields to carry over, and
 * equals and hashCode depend only on the user id.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.sysato.me.config.ImageSizePolicy;
import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.response.UserProfile;

import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = -7775247368390305464L;

	/**
	 * Integer codes for the relation to the current user. Note that 3 is not used, and
	 * getFriendStatus reads a null status as STRANGER.
	 */
	public interface FriendStatus {

		static final int ADDED = 0;
		static final int PENDING = 1;
		static final int INVITING = 2;
		static final int STRANGER = 4;

	}

	/**
	 * Role codes. getRole reads a null role as GENERALACCOUNT, so isPublicAccount is false when
	 * the role is unknown.
	 */
	public interface RoleType {
		static final int GENERALACCOUNT = 0;
		static final int PUBLICACCOUNT = 1;
	}

	public enum LoggedFrom {
		PHONE(-1), WECHAT(0), QQ(1), WEIBO(2);

		private int from = 0;

		LoggedFrom(int from) {
			this.from = from;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) for the stored integer. Every code other
		 * than 0, 1 and 2 falls through to PHONE: for example 7 maps to PHONE, and so does -1,
		 * PHONE's own value.
		 */
		public static LoggedFrom valueOf(int from) {
			switch (from) {
			case 0:
				return WECHAT;
			case 1:
				return QQ;
			case 2:
				return WEIBO;
			default:
				return PHONE;
			}
		}

		public int value() {
			return from;
		}
	}

	/**
	 * Fields are boxed so that null can mean "not provided". updateUserInfo and clone skip null
	 * fields instead of overwriting with a default.
	 */
	private Long userId;
	private String nickName;
	private String iconUrl;
	private String phone;
	private String email;
	private String birthday;
	private Integer gender;
	private String description;
	private String address;
	private String location;
	private String createTime;
	private String updateTime;
	private Long friendId;
	/**
	 * Starts as STRANGER, but either constructor may replace it with whatever its source returns,
	 * including null.
	 */
	private Integer friendStatus = FriendStatus.STRANGER;
	private String alias;
	private String comment;
	private Integer role;
	private Boolean followed;
	private Integer followerCount;
	private String accountInfo;
	private Boolean turnDisturbOn;
	/**
	 * Kept as the LoggedFrom integer code rather than the enum. getLoggedFrom converts it back and
	 * setLoggedFrom stores value().
	 */
	private Integer loggedFrom;
	private Boolean passwordInit;
	private Boolean firstLogin;
	private Boolean wechatBinded;
	private Boolean qqBinded;
	private Boolean weiboBinded;

	public UserInfo() {
		super();
	}

	/**
	 * 好友
	 * 
	 * @param friendShip
	 */
	public UserInfo(FriendShip friendShip) {
		super();
		// Both friendShip and its friend profile are dereferenced without a check, so both must be
		// non-null. Role, follow data, account info and the login flags are not filled on this
		// path and stay null.
		UserProfile userInfo = friendShip.getFriend();

		this.userId = userInfo.getId();
		this.nickName = userInfo.getNickname();
		this.iconUrl = userInfo.getAvatarUrl();
		this.phone = userInfo.getPhoneNum();
		this.email = userInfo.getEmail();
		this.birthday = userInfo.getBirthday();
		this.gender = userInfo.getGender();
		this.description = userInfo.getDescription();
		this.address = userInfo.getAddress();
		this.location = userInfo.getLocation();
		this.friendId = friendShip.getId();
		this.friendStatus = friendShip.getStatus();
		this.alias = friendShip.getAlias();
		this.comment = friendShip.getComment();
		this.turnDisturbOn = friendShip.isDisturb_mode();
		this.createTime = userInfo.getCreateTime();
		this.updateTime = userInfo.getUpdateTime();
	}

	/**
	 * 搜索等
	 * 
	 * @param userInfo
	 */
	public UserInfo(UserProfile userInfo) {
		// Unlike the FriendShip path, this leaves friendId, alias, comment and turnDisturbOn null,
		// and it takes the friend status from the profile itself. The three binding flags go
		// through their setters rather than direct assignment.
		this.userId = userInfo.getId();
		this.friendStatus = userInfo.getFriendStatus();
		this.nickName = userInfo.getNickname();
		this.iconUrl = userInfo.getAvatarUrl();
		this.phone = userInfo.getPhoneNum();
		this.email = userInfo.getEmail();
		this.birthday = userInfo.getBirthday();
		this.gender = userInfo.getGender();
		this.description = userInfo.getDescription();
		this.address = userInfo.getAddress();
		this.location = userInfo.getLocation();
		this.createTime = userInfo.getCreateTime();
		this.updateTime = userInfo.getUpdateTime();
		this.role = userInfo.getRole();
		this.accountInfo = userInfo.getAccountInfo();
		this.followed = userInfo.isFollowed();
		this.followerCount = userInfo.getFollowerCount();
		this.passwordInit = userInfo.isPasswordInited();
		this.firstLogin = userInfo.isFirstLogin();
		this.setWechatBinded(userInfo.isWeChatBinded());
		this.setWeiboBinded(userInfo.isWeiboBinded());
		this.setQqBinded(userInfo.isQQBinded());
	}

	/**
	 * Deep clone
	 */
	@Override
	public UserInfo clone() {
		// Copies field by field, and only when the source field is non-null. When the source
		// status is null, the copy keeps the STRANGER default, which getFriendStatus reports the
		// same way. Fields not listed here (comment, loggedFrom, passwordInit, firstLogin and the
		// binding flags) keep the values a new instance starts with.
		UserInfo retUser = new UserInfo();

		if (null != this.userId) {
			retUser.userId = this.userId;
		}

		if (null != this.nickName) {
			retUser.nickName = String.valueOf(this.nickName);
		}

		if (null != this.iconUrl) {
			retUser.iconUrl = String.valueOf(this.iconUrl);
		}

		if (null != this.phone) {
			retUser.phone = String.valueOf(this.phone);
		}

		if (null != this.email) {
			retUser.email = String.valueOf(this.email);
		}

		if (null != this.birthday) {
			retUser.birthday = String.valueOf(this.birthday);
		}

		if (null != this.gender) {
			retUser.gender = this.gender;
		}

		if (null != this.description) {
			retUser.description = String.valueOf(this.description);
		}

		if (null != this.address) {
			retUser.address = String.valueOf(this.address);
		}

		if (null != this.location) {
			retUser.location = String.valueOf(this.location);
		}

		if (null != this.createTime) {
			retUser.createTime = String.valueOf(this.createTime);
		}

		if (null != this.updateTime) {
			retUser.updateTime = String.valueOf(this.updateTime);
		}

		if (null != this.friendId) {
			retUser.friendId = this.friendId;
		}

		if (null != this.friendStatus) {
			retUser.friendStatus = this.friendStatus;
		}

		if (null != this.alias) {
			retUser.alias = String.valueOf(this.alias);
		}

		if (null != this.role) {
			retUser.role = this.role;
		}

		if (null != this.followed) {
			retUser.followed = this.followed;
		}

		if (null != this.followerCount) {
			retUser.followerCount = this.followerCount;
		}

		if (null != this.accountInfo) {
			retUser.accountInfo = String.valueOf(this.accountInfo);
		}

		if (null != this.turnDisturbOn) {
			retUser.turnDisturbOn = this.turnDisturbOn;
		}

		return retUser;
	}

	public String getThumbnailUrl() {
		// Builds a new ImageSizePolicy on each call to turn the stored avatar URL into its sized
		// form. It returns null instead of calling the policy when there is no icon.
		return null == iconUrl ? null : new ImageSizePolicy().buildAvatarUrl(iconUrl);
	}

	public boolean isFriend() {
		// Reads through getFriendStatus, so a null status counts as STRANGER and yields false.
		return getFriendStatus() == FriendStatus.ADDED;
	}

	public boolean isInviting() {
		return getFriendStatus() == FriendStatus.INVITING;
	}

	public boolean isPublicAccount() {
		return RoleType.PUBLICACCOUNT == getRole();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UserInfo) {
			// Compares the primitive ids from getUserId. Two users that both lack an id therefore
			// both read -1 and compare equal.
			return ((UserInfo) o).getUserId() == getUserId();
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits with the same getUserId value that equals uses, so
		// equal objects hash alike. For example, a missing id reads as -1 (all bits set), and -1 ^
		// (-1 >>> 32) leaves only the high half set, which casts to 0.
		long id = getUserId();
		return (int) (id ^ (id >>> 32));
	}

	public String getDisplayName() {
		// TextUtils.isEmpty treats null and "" alike, so an alias of "" falls back to the nickname
		// just as a null alias does.
		return !TextUtils.isEmpty(alias) ? alias : nickName;
	}

	/**
	 * Merges a newer copy into this instance. Only fields that are non-null in the source
	 * overwrite, so a sparse update never blanks known data. userId, friendId, alias, comment,
	 * turnDisturbOn, loggedFrom and the login and binding flags are never touched here. The source
	 * itself must be non-null.
	 */
	public void updateUserInfo(UserInfo userInfo) {
		if (null != userInfo.friendStatus) {
			this.friendStatus = userInfo.friendStatus;
		}

		if (null != userInfo.nickName) {
			this.nickName = String.valueOf(userInfo.nickName);
		}

		if (null != userInfo.iconUrl) {
			this.iconUrl = String.valueOf(userInfo.iconUrl);
		}

		if (null != userInfo.phone) {
			this.phone = String.valueOf(userInfo.phone);
		}

		if (null != userInfo.email) {
			this.email = String.valueOf(userInfo.email);
		}

		if (null != userInfo.birthday) {
			this.birthday = String.valueOf(userInfo.birthday);
		}

		if (null != userInfo.gender) {
			this.gender = userInfo.gender;
		}

		if (null != userInfo.description) {
			this.description = String.valueOf(userInfo.description);
		}

		if (null != userInfo.address) {
			this.address = String.valueOf(userInfo.address);
		}

		if (null != userInfo.location) {
			this.location = String.valueOf(userInfo.location);
		}

		if (null != userInfo.createTime) {
			this.createTime = String.valueOf(userInfo.createTime);
		}

		if (null != userInfo.updateTime) {
			this.updateTime = String.valueOf(userInfo.updateTime);
		}

		if (null != userInfo.role) {
			this.role = userInfo.role;
		}

		if (null != userInfo.accountInfo) {
			this.accountInfo = String.valueOf(userInfo.accountInfo);
		}

		if (null != userInfo.followed) {
			this.followed = userInfo.followed;
		}

		if (null != userInfo.followerCount) {
			this.followerCount = userInfo.followerCount;
		}
	}

	// Getters and setters...
	public long getUserId() {
		// Maps a missing id to the sentinel -1. equals and hashCode both depend on this value.
		return (null == userId) ? -1 : userId;
	}

	public Long getUserIdObj() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public Integer getGenderObj() {
		return gender;
	}

	public int getGender() {
		// An unset gender reads as SexType.SECRET's value. The raw null is only visible through
		// getGenderObj.
		return (null == gender) ? SexType.SECRET.value() : gender;
	}

	/**
	 * Takes a primitive, so the gender can be set but not cleared back to null through this
	 * setter.
	 */
	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public long getFriendId() {
		return (null == friendId) ? -1 : friendId;
	}

	public Long getFriendIdObj() {
		return friendId;
	}

	public void setFriendId(Long friendId) {
		this.friendId = friendId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		// Ignores null, so an alias cannot be cleared this way. Passing "" makes getDisplayName
		// fall back to the nickname.
		if (null != alias) {
			this.alias = alias;
		}
	}

	public int getFriendStatus() {
		return (null == friendStatus) ? FriendStatus.STRANGER : friendStatus;
	}

	public Integer getFriendStatusObj() {
		return friendStatus;
	}

	public void setFriendStatus(Integer friendStatus) {
		this.friendStatus = friendStatus;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getRole() {
		return (null == role) ? RoleType.GENERALACCOUNT : role;
	}

	public Integer getRoleObj() {
		return role;
	}

	public void setRole(Integer role) {
		this.role = role;
	}

	public boolean isFollowed() {
		return (null == followed) ? false : followed;
	}

	public Boolean getFollowedObj() {
		return followed;
	}

	public void setFollowed(Boolean followed) {
		this.followed = followed;
	}

	public int getFollowerCount() {
		return (null == followerCount) ? 0 : followerCount;
	}

	public Integer getFollowerCountObj() {
		return followerCount;
	}

	public void setFollowerCount(Integer followerCount) {
		this.followerCount = followerCount;
	}

	public String getAccountInfo() {
		return accountInfo;
	}

	public void setAccountInfo(String accountInfo) {
		this.accountInfo = accountInfo;
	}

	public boolean isDisturbTurnOn() {
		return (null == turnDisturbOn) ? false : turnDisturbOn;
	}

	public Boolean getDisturbTurnOnObj() {
		return turnDisturbOn;
	}

	public void setDisturbOn(Boolean turnOn) {
		this.turnDisturbOn = turnOn;
	}

	public LoggedFrom getLoggedFrom() {
		// An unset source and a stored PHONE code both come back as PHONE.
		if (null == this.loggedFrom) {
			return LoggedFrom.PHONE;
		}

		return LoggedFrom.valueOf(this.loggedFrom);
	}

	public Integer getLoggedFromObj() {
		return loggedFrom;
	}

	public void setLoggedFrom(LoggedFrom loggedFrom) {
		// The argument is dereferenced, so it must be non-null. The enum is stored as its integer
		// code.
		this.loggedFrom = loggedFrom.value();
	}

	public boolean isPasswordInit() {
		return (null == this.passwordInit) ? false : this.passwordInit;
	}

	public Boolean getPasswordInit() {
		return this.passwordInit;
	}

	public void setPasswordInit(Boolean passwordInit) {
		this.passwordInit = passwordInit;
	}

	public boolean isFirstLogin() {
		return null == this.firstLogin ? false : this.firstLogin;
	}

	public Boolean getFirstLogin() {
		return firstLogin;
	}

	public void setFirstLogin(Boolean firstLogin) {
		this.firstLogin = firstLogin;
	}

	public boolean isPhoneBinded() {
		// Derived from the phone field rather than a stored flag. Both null and "" count as not
		// bound.
		return !TextUtils.isEmpty(phone);
	}

	public boolean isWeChatBinded() {
		return null == this.wechatBinded ? false : this.wechatBinded;
	}

	public Boolean getWechatBindedObj() {
		return this.wechatBinded;
	}

	public void setWechatBinded(Boolean wechatBinded) {
		this.wechatBinded = wechatBinded;
	}

	public Boolean getQqBindedObj() {
		return this.qqBinded;
	}

	public boolean isQQBinded() {
		return null == this.qqBinded ? false : qqBinded;
	}

	public void setQqBinded(Boolean qqBinded) {
		this.qqBinded = qqBinded;
	}

	public boolean isWeiboBinded() {
		return null == this.weiboBinded ? false : this.weiboBinded;
	}

	public Boolean getWeiboBindedObj() {
		return this.weiboBinded;
	}

	public void setWeiboBinded(Boolean weiboBinded) {
		this.weiboBinded = weiboBinded;
	}
}
