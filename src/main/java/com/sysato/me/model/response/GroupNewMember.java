/*
 * Holds one join application and the newest message on it. It is Serializable, so the applicant,
 * group and message classes must serialize as well.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * An application to join a group: the applicant, the group, its state (0 applying, 1 approved)
 * and the latest message on it.
 */
public class GroupNewMember implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * id and status are primitives, so a missing key reads as 0, which for status means applying.
	 */
	private long id;
	private UserProfile user;
	private Group group;
	private int status;
	/**
	 * Only the newest message comes here; GroupAllNewMember carries the whole list.
	 */
	private GroupNewMemberComment latest_comment;

	public long getId() {
		return id;
	}

	public UserProfile getUser() {
		return user;
	}

	public Group getGroup() {
		return group;
	}

	public int getStatus() {
		return status;
	}

	public GroupNewMemberComment getLatest_comment() {
		return latest_comment;
	}
}
