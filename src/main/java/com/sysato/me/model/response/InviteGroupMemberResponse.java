/*
 * Returns the memberships the invitation created, one GroupMember each, in data. The list is null
 * when the answer has no data key.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

/**
 * Response wrapper whose data field holds the memberships created by an invitation.
 */
public class InviteGroupMemberResponse extends BaseResponse {

	private ArrayList<GroupMember> data;

	public ArrayList<GroupMember> getData() {
		return data;
	}
}
