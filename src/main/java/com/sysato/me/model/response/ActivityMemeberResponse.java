/*
 * Carries one ActivityMember as the data of a BaseResponse, and is Serializable with a fixed
 * serialVersionUID.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.io.Serializable;

public class ActivityMemeberResponse extends BaseResponse implements Serializable {
	
	private static final long serialVersionUID = 6490193540635208163L;
	private ActivityMember data;
	
	public void setData(ActivityMember data) {
		this.data = data;
	}
	
	public ActivityMember getData() {
		return data;
	}
}
