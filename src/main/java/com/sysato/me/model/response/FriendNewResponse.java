/*
 * Carries one FriendShip as the data of a BaseResponse, read and written unchanged.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class FriendNewResponse extends BaseResponse {
	
	private FriendShip data;

	public FriendShip getData() {
		return data;
	}

	public void setData(FriendShip data) {
		this.data = data;
	}
}
