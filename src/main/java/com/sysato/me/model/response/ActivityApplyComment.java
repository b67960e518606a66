/*
 * Holds one entry of an application's comment thread, the author's profile and the comment text,
 * read from a response through getters only.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * One message of an application's thread: who wrote it and what.
 */
public class ActivityApplyComment implements Serializable {
	private static final long serialVersionUID = 1L;

	private UserProfile author;
	private String comment;

	public UserProfile getAuthor() {
		return author;
	}

	public String getComment() {
		return comment;
	}
}
