/*
 * Holds a list response whose data field carries ActivityCheckIn entries, on top of the
 * BaseListResponse fields.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class ActivityCheckInListRespones extends BaseListResponse {
	
	public List<ActivityCheckIn> data;

	public void setData(List<ActivityCheckIn> data) {
		this.data = data;
	}

}
