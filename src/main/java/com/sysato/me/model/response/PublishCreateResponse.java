/*
 * Returns one Publish as the data of a BaseResponse through a plain getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class PublishCreateResponse extends BaseResponse {

	private Publish data;

	public Publish getData() {
		return data;
	}

	public void setData(Publish data) {
		this.data = data;
	}
	
}
