/*
 * Carries one page of GroupMember entries in data, which stays null when the answer has no data
 * key.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * One page of a group's members; paging fields come from BaseListResponse.
 */
public class GroupMemberListResponse extends BaseListResponse {

	private ArrayList<GroupMember> data;

	public ArrayList<GroupMember> getData() {
		return data;
	}
}
