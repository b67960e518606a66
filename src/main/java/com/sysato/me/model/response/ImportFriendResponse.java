/*
 * Returns an ArrayList of ContactFriend entries as the data of a BaseResponse, through a plain
 * getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

public class ImportFriendResponse extends BaseResponse {
	
	private ArrayList<ContactFriend> data;

	public ArrayList<ContactFriend> getData() {
		return data;
	}

	public void setData(ArrayList<ContactFriend> data) {
		this.data = data;
	}
}
