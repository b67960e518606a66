/*
 * Carries the caller's groups for one page in data, which is null when the answer has no data key.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * One page of the user's groups; paging fields come from BaseListResponse.
 */
public class GroupListResponse extends BaseListResponse {

	private ArrayList<Group> data;

	public ArrayList<Group> getData() {
		return data;
	}
}
