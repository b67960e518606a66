/*
 * Nests user, token and login time under data, so callers read getData().getUser() and
 * getData().getToken().
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * 登录结果：用户资料、令牌和服务器记录的登录时间。
 */
public class LoginResponse extends BaseResponse {

	private LoginData data;

	public LoginData getData() {
		return data;
	}

	public static class LoginData {

		private UserProfile user;
		private AuthToken token;
		private String logged_at;

		public UserProfile getUser() {
			return user;
		}

		public AuthToken getToken() {
			return token;
		}

		/**
		 * Reads the logged_at key, whose name differs from this getter's.
		 */
		public String getLoginTime() {
			return logged_at;
		}
	}
}
