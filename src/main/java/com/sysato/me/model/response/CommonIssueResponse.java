/*
 * Returns a list of CommonIssue entries as the data of a BaseResponse, through a plain getter and
 * setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

public class CommonIssueResponse extends BaseResponse {
	
	private ArrayList<CommonIssue> data;

	public ArrayList<CommonIssue> getData() {
		return data;
	}

	public void setData(ArrayList<CommonIssue> data) {
		this.data = data;
	}

	
}
