/*
 * Response model that adds one data field of type ThirdPartyRegisterUserInfo to BaseResponse, read
 * and written through a getter and a setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class ThirdPartyRegisterResponse extends BaseResponse {
	
	private ThirdPartyRegisterUserInfo data;

	public ThirdPartyRegisterUserInfo getData() {
		return data;
	}

	public void setData(ThirdPartyRegisterUserInfo data) {
		this.data = data;
	}
	
}
