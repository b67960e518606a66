/*
 * Returns one user's profile in data, which is null when the answer carries none.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class UserProfileResponse extends BaseResponse {

	private UserProfile data;

	public UserProfile getData() {
		return data;
	}
}
