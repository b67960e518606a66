/*
 * Keeps the session's token and converts it to and from JSON with Gson, which writes each field
 * under its own name, for example access_token. A server token is copied in by the constructor,
 * given a time with setUpdate_time, saved with getJsonString and read back with
 * getAuthInfoFromJson.
 */
package com.sysato.me.model.vo;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.model.response.AuthToken;

/**
 * 当前会话的令牌。expires_in 以秒计，update_time 是取得令牌时的毫秒时间戳；
 * 以 JSON 形式保存在偏好设置中。
 */
public class AuthInfo {

	private String access_token;
	private String refresh_token;
	private String token_type;
	private long expires_in;
	private String scope;
	private long update_time;

	public AuthInfo() {
	}

	/**
	 * update_time is not copied here and stays 0 until setUpdate_time is called. With update_time
	 * T ms and expires_in 7200 s, the token lasts until T + 7,200,000 ms.
	 */
	public AuthInfo(AuthToken token) {
		this.access_token = token.getAccess_token();
		this.refresh_token = token.getRefresh_token();
		this.token_type = token.getToken_type();
		this.expires_in = token.getExpires_in();
		this.scope = token.getScope();
	}

	/**
	 * 解析失败时返回 null。
	 */
	public static AuthInfo getAuthInfoFromJson(String json) {
		try {
			// Only JsonSyntaxException is caught; any other Gson exception reaches the caller.
			return new Gson().fromJson(json, AuthInfo.class);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	public String getJsonString() {
		// Writes all six fields, including update_time, so a saved value round-trips through
		// getAuthInfoFromJson.
		return new Gson().toJson(this);
	}

	public String getAccessToken() {
		return access_token;
	}

	public void setAccessToken(String accessToken) {
		this.access_token = accessToken;
	}

	public String getRefreshToken() {
		return refresh_token;
	}

	public void setRefreshToken(String refreshToken) {
		this.refresh_token = refreshToken;
	}

	public String getTokenType() {
		return token_type;
	}

	public void setTokenType(String tokenType) {
		this.token_type = tokenType;
	}

	public long getExpiresIn() {
		return expires_in;
	}

	public void setExpiresIn(long expiresIn) {
		this.expires_in = expiresIn;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(long updateTime) {
		this.update_time = updateTime;
	}
}
