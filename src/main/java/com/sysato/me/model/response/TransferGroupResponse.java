/*
 * Returns the transferred Group in data, which is null when absent; check getMeta() before reading
 * it.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * Response wrapper whose data field holds the group after its owner changed.
 */
public class TransferGroupResponse extends BaseResponse {

	private Group data;

	public Group getData() {
		return data;
	}
}
