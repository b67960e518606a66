/*
 * Holds the GroupNewMemberComment entries of one application as an array. The array is null, not
 * empty, when the key is absent.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * An application to join a group with all the messages written on it, oldest first.
 */
public class GroupAllNewMember implements Serializable {

	private static final long serialVersionUID = 1L;

	private GroupNewMemberComment[] comments;

	public GroupNewMemberComment[] getComments() {
		return comments;
	}
}
