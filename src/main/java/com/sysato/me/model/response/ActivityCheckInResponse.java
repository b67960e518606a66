/*
 * Wraps a single ActivityCheckIn as the data payload of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class ActivityCheckInResponse extends BaseResponse {
	
	public ActivityCheckIn data;

	public void setData(ActivityCheckIn data) {
		this.data = data;
	}

}
