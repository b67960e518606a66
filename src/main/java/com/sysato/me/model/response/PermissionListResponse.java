/*
 * Returns a list of PermissionGroup entries as the data of a BaseResponse, through a plain getter
 * and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

public class PermissionListResponse extends BaseResponse {

	private ArrayList<PermissionGroup> data;
	
	public ArrayList<PermissionGroup> getData() {
		return data;
	}

	public void setData(ArrayList<PermissionGroup> data) {
		this.data = data;
	}
	
}
