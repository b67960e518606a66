/*
 * Returns one upload address per file, where the list index matches the file's position in the
 * request. Each entry's id and url are read-only.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.util.ArrayList;

/**
 * 上传地址：每个待传文件一项，顺序与请求中的文件相同。
 */
public class GetUploadUrlResponse extends BaseResponse {

	private ArrayList<UploadUrl> data;

	public ArrayList<UploadUrl> getData() {
		return data;
	}

	public static class UploadUrl {

		private int id;
		private String url;

		public int getId() {
			return id;
		}

		public String getUrl() {
			return url;
		}
	}
}
