/*
 * Holds one message's author and text, both null when omitted. It is Serializable because
 * GroupNewMember and GroupAllNewMember carry it.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * One message on an application to join a group: who wrote it and the text.
 */
public class GroupNewMemberComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private UserProfile author;
	private String text;

	public UserProfile getAuthor() {
		return author;
	}

	public String getText() {
		return text;
	}
}
