/*
 * Read-only token record filled from a server response. expires_in is a primitive long, so a
 * response without it yields 0 rather than null.
 */
package com.sysato.me.model.response;

/**
 * 服务器发放的令牌（登录结果中的 token，或刷新令牌接口直接返回的对象）。
 */
public class AuthToken {

	private String access_token;
	private String refresh_token;
	private String token_type;
	private long expires_in;
	private String scope;

	public String getAccess_token() {
		return access_token;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public String getToken_type() {
		return token_type;
	}

	public long getExpires_in() {
		return expires_in;
	}

	public String getScope() {
		return scope;
	}
}
