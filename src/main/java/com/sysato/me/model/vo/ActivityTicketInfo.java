/*
 * Holds a ticket entry for a list, copied from an ActivityTicket response: its id, join code,
 * holder, times and raw status code. It reuses ActivityTicketDeatilInfo.Status to turn that code
 * into a state.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.ActivityTicket;

import java.io.Serializable;

public class ActivityTicketInfo implements Serializable {

	private static final long serialVersionUID = 5383164597969941000L;
	private Long           id;
	private Long           joinCode;
	private UserInfo       user;
	private String         usedTime;
	private Integer        ticketStatus;
	private String         createTime;

	/**
	 * The holder is wrapped only when the response has one; the other fields are copied as they
	 * are.
	 */
	public ActivityTicketInfo(ActivityTicket ticketInfo) {

		id           = ticketInfo.getId();
		joinCode     = ticketInfo.getJoinCode();

		if (ticketInfo.getUser() != null) {
			user     = new UserInfo(ticketInfo.getUser());
		}

		usedTime     = ticketInfo.getUsedTime();
		ticketStatus = ticketInfo.getTicketStatus();
		createTime   = ticketInfo.getCreateTime();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getUsedTime() {
		return usedTime;
	}

	public void setUsedTime(String usedTime) {
		this.usedTime = usedTime;
	}

	/**
	 * Same mapping as the detail class: a null code or an unknown code gives INVALIED.
	 */
	public ActivityTicketDeatilInfo.Status getStatus() {
		return ticketStatus == null ? ActivityTicketDeatilInfo.Status.INVALIED
									: ActivityTicketDeatilInfo.Status.valueOf(ticketStatus.intValue());
	}

	/**
	 * True only when the code maps to USED, which is code 1.
	 */
	public boolean isUsed() {
		return getStatus() == ActivityTicketDeatilInfo.Status.USED;
	}

	public Integer getTicketStatus() {
		return ticketStatus;
	}

	public void setTicketStatus(Integer ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
