/*
 * Carries one page of matching UserProfile entries in data, which stays null when the answer has
 * no data key.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * One page of users found by a search; paging fields come from BaseListResponse.
 */
public class FriendSearchResponse extends BaseListResponse {

	private ArrayList<UserProfile> data;

	public ArrayList<UserProfile> getData() {
		return data;
	}
}
