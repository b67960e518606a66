/*
 * Carries one GroupAllNewMember as the data of a BaseResponse. It is Serializable with a fixed
 * serialVersionUID, so a non-null data value must be serializable too.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.io.Serializable;

public class GroupAllNewMemberListResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -3785256210143861196L;
	private GroupAllNewMember data;
	
	public GroupAllNewMember getData() {
		return data;
	}

	public void setData(GroupAllNewMember data) {
		this.data = data;
	}
	
}
