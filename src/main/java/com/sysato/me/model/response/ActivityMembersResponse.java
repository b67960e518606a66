/*
 * Carries one page of ActivityMember entries in data, on top of the shared list response fields.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * A page of an activity's joined members.
 */
public class ActivityMembersResponse extends BaseListResponse {

	private ArrayList<ActivityMember> data;

	public ArrayList<ActivityMember> getData() {
		return data;
	}
}
