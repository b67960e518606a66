/*
 * Holds the full details of an activity ticket, copied from an ActivityTicketDeatil response. It
 * includes the uuid, the holder, the activity, the times and a web url. The nested Status enum
 * turns the raw ticketStatus code into a state, and ActivityTicketInfo reuses it for its own
 * status.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.ActivityTicketDeatil;

import java.io.Serializable;

public class ActivityTicketDeatilInfo implements Serializable {

	/**
	 * Each state carries the integer code it is mapped from; -1 marks a code that is missing or
	 * not recognized.
	 */
	public enum Status {

		/* 无效的状态 */
		INVALIED(-1),

		/* 有效的状态 */
		VALIED(0),

		/* 已使用的状态 */
		USED(1),

		/* 已过期的状态 */
		EXPRIED(2);

		private int status;

		/**
		 * Overloads the enum's built-in valueOf(String). Any code other than 0, 1 or 2 (for
		 * example 5 or -1) maps to INVALIED.
		 */
		public static Status valueOf(int status) {

			Status s = INVALIED;

			switch (status) {
				case 0:
					s = VALIED;
					break;
				case 1:
					s = USED;
					break;
				case 2:
					s = EXPRIED;
					break;
			}

			return s;
		}

		Status(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}

	private static final long serialVersionUID = -3585326900813873057L;
	private Long           id;
	private String         uuid;
	private Long           joinCode;
	private UserInfo       user;
	private PublishInfo    activity;
	private String         createTime;
	private String         usedTime;
	private String         expireTime;
	/**
	 * Kept as the raw boxed code, so null can mean that no status was sent.
	 */
	private Integer        ticketStatus;

	private String         webUrl;

	/**
	 * Copies the scalar fields directly. User and activity are wrapped only when the response has
	 * them and stay null otherwise.
	 */
	public ActivityTicketDeatilInfo(ActivityTicketDeatil ticketInfo) {
		id           = ticketInfo.id;
		uuid         = ticketInfo.uuid;
		joinCode     = ticketInfo.joinCode;

		if (ticketInfo.user != null) {
			user     = new UserInfo(ticketInfo.user);
		}

		if (ticketInfo.activity != null) {
			activity = new PublishInfo(ticketInfo.activity);
		}

		createTime   = ticketInfo.createTime;
		usedTime     = ticketInfo.usedTime;
		expireTime   = ticketInfo.expireTime;
		ticketStatus = ticketInfo.ticketStatus;

		webUrl       = ticketInfo.webUrl;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getJoinCode() {
		return joinCode;
	}

	public void setJoinCode(Long joinCode) {
		this.joinCode = joinCode;
	}

	public UserInfo getUser() {
		return user;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}

	public PublishInfo getActivity() {
		return activity;
	}

	public void setActivity(PublishInfo activity) {
		this.activity = activity;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(String usedTime) {
		this.usedTime = usedTime;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public Status getStatus() {
		// A null code gives INVALIED; any other code goes through Status.valueOf(int).
		return ticketStatus == null ? Status.INVALIED : Status.valueOf(ticketStatus.intValue());
	}

	/**
	 * True only for code 1.
	 */
	public boolean isUsed() {
		return getStatus() == Status.USED;
	}

	public Integer getTicketStatus() {
		return ticketStatus;
	}

	public void setTicketStatus(Integer ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}
}
