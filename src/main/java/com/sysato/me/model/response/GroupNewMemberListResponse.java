package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * One page of applications to join groups; paging fields come from BaseListResponse.
 */
public class GroupNewMemberListResponse extends BaseListResponse {

	private ArrayList<GroupNewMember> data;

	public ArrayList<GroupNewMember> getData() {
		return data;
	}
}
