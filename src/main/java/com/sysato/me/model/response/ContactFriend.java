/*
 * Pairs an address-book name with the registered user found for that phone, plus the caller's
 * alias for and relation to that user. All fields are read-only.
 */
package com.sysato.me.model.response;

/**
 * One match of an imported phone contact: the contact's name in the address book, the app user
 * registered with that phone, and the caller's relation to that user.
 */
public class ContactFriend {

	private String phone_name;
	private UserProfile friend;
	private String alias;
	/**
	 * status is a primitive, so a missing key reads as 0 rather than null.
	 */
	private int status;

	public String getPhone_name() {
		return phone_name;
	}

	public UserProfile getFriend() {
		return friend;
	}

	public String getAlias() {
		return alias;
	}

	public int getStatus() {
		return status;
	}
}
