/*
 * Returns one Share as the data of a BaseResponse through a plain getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class PublishShareUrlResponse extends BaseResponse {

	private Share data;

	public Share getData() {
		return data;
	}

	public void setData(Share data) {
		this.data = data;
	}
}
