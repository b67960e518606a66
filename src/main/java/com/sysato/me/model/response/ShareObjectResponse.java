/*
 * Wraps the link one level down, so callers read getData().getShare_url(). ShareObject has the
 * same shape as Share but is a separate nested class.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * Response wrapper whose data field holds the share link of an object.
 */
public class ShareObjectResponse extends BaseResponse {

	private ShareObject data;

	public ShareObject getData() {
		return data;
	}

	public static class ShareObject {

		private String share_url;

		public String getShare_url() {
			return share_url;
		}
	}
}
