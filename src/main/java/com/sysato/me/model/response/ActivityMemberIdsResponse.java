/*
 * Carries the member ids as a primitive long array in data, which stays null if the response has
 * none.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * The ids of an activity's joined members.
 */
public class ActivityMemberIdsResponse extends BaseResponse {

	private long[] data;

	public long[] getData() {
		return data;
	}
}
