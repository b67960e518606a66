/*
 * Reads the created Group from data; getMeta() from the base tells whether the call succeeded.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * Response wrapper whose data field holds the group just created.
 */
public class GroupCreateResponse extends BaseResponse {

	private Group data;

	public Group getData() {
		return data;
	}
}
