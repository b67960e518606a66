/*
 * Returns one GroupMember as the data of a BaseResponse through a plain getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class GroupMemberResponse extends BaseResponse {

	private GroupMember data;

	public GroupMember getData() {
		return data;
	}

	public void setData(GroupMember data) {
		this.data = data;
	}
}
