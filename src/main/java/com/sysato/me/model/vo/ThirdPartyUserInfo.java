/*
 * Collects the profile a third-party login returns. Setters let each platform's result be copied
 * in field by field, and it is Serializable so it can travel with the app's other serializable
 * objects.
 */
package com.sysato.me.model.vo;

import java.io.Serializable;

/**
 * 第三方平台授权后得到的用户资料。Type 的序号就是发给服务器的第三方类型，
 * 也与 UserInfo.LoggedFrom 的取值一一对应（微信 0，QQ 1，微博 2）。
 */
public class ThirdPartyUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's ordinal is what the server receives, so reordering constants or inserting
	 * one in the middle changes the sent value and breaks the match with UserInfo.LoggedFrom. New
	 * constants go at the end.
	 */
	public enum Type {
		WECHAT, QQ, WEIBO
	}

	private Type type;
	private String openid;
	private String unionid;
	private String nickname;
	private String avatarUrl;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
}
