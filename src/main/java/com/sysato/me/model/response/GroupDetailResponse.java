/*
 * Returns one Group as the data of a BaseResponse through a plain getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class GroupDetailResponse extends BaseResponse {
	
	private Group data;

	public Group getData() {
		return data;
	}

	public void setData(Group data) {
		this.data = data;
	}
}
