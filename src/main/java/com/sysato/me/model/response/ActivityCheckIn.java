/*
 * Plain public-field record of one activity check-in as parsed from the server. Its boxed types
 * let absent values stay null.
 */
package com.sysato.me.model.response;

/**
 * A check-in of an activity as the server sends it; WZActivityCheckIn reads the fields.
 */
public class ActivityCheckIn {
	public Long id;
	public Long activity_id;
	public String code;
	public Boolean status;
	public Boolean signed;
	public Integer signed_count;
	public String reason;
	public UserProfile author;
	public String create_time;
}
