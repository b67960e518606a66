/*
 * Holds a registration result with profile and token fields side by side at one level, unlike
 * LoginResponse, which nests them under user and token. All fields are read-only. The primitive
 * ones (id, password_init, role, expires_in) read as 0 or false when the server omits them.
 */
package com.sysato.me.model.response;

/**
 * 注册结果：新用户的资料和令牌在同一层。
 */
public class RegisterUserInfo {

	private long id;
	private String nickname;
	private String icon_url;
	private String phone_account;
	private String email_account;
	private String birthday;
	private String create_time;
	private String update_time;
	private boolean password_init;
	private int role;
	/**
	 * These five token fields carry the same names as AuthToken's getters, so they can be copied
	 * into an AuthInfo one by one.
	 */
	private String access_token;
	private long expires_in;
	private String refresh_token;
	private String scope;
	private String token_type;

	public long getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public String getPhone_account() {
		return phone_account;
	}

	public String getEmail_account() {
		return email_account;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public boolean isPassword_init() {
		return password_init;
	}

	public int getRole() {
		return role;
	}

	public String getAccess_token() {
		return access_token;
	}

	public long getExpires_in() {
		return expires_in;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public String getScope() {
		return scope;
	}

	public String getToken_type() {
		return token_type;
	}
}
