/*
 * Returns a list of PushCount entries as the data of a BaseResponse. Each entry holds a push type,
 * sub-type and count as ints.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

public class PushCountResponse extends BaseResponse {
	
	private ArrayList<PushCount> data;

	public ArrayList<PushCount> getData() {
		return data;
	}

	public void setData(ArrayList<PushCount> data) {
		this.data = data;
	}
	
	/**
	 * Inner non-static class; sub_type is declared last but is read and written by its getter and
	 * setter like the other two fields.
	 */
	public class PushCount {

		int push_type;
		int count;
		public int getPush_type() {
			return push_type;
		}
		
		public void setPush_type(int push_type) {
			this.push_type = push_type;
		}
		
		public int getSub_type() {
			return sub_type;
		}
		
		public void setSub_type(int sub_type) {
			this.sub_type = sub_type;
		}
		
		public int getCount() {
			return count;
		}
		
		public void setCount(int count) {
			this.count = count;
		}
		
		int sub_type;
		
	}

}
