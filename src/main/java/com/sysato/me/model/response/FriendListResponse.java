/*
 * Carries one page of FriendShip relations in data, which stays null when the answer has no data
 * key.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * One page of friend relations; paging fields come from BaseListResponse.
 */
public class FriendListResponse extends BaseListResponse {

	private ArrayList<FriendShip> data;

	public ArrayList<FriendShip> getData() {
		return data;
	}
}
