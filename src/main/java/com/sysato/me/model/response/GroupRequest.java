/*
 * Reads only the group from a pushed join application; no other key of the payload is kept.
 */
package com.sysato.me.model.response;

/**
 * A pushed application to join one of the user's groups; only the group is read.
 */
public class GroupRequest {

	private Group group;

	public Group getGroup() {
		return group;
	}
}
