/*
 * Adapts a UserInfo to the QR-share contract. It supplies a fixed object type of 1, the user's id
 * (or -1 when unset) and nickname, and string and drawable resources for the user's own QR-code
 * screen.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import cn.intracircle.cnt.R;

public class UserQRShare extends QRShareObject {
	private static final long serialVersionUID = -7574969876479381087L;
	
	private UserInfo userInfo;

	public UserQRShare(UserInfo user) {
		userInfo = user;
	}

	@Override
	public int getObjectType() {
		return 1;
	}

	@Override
	public long getObjectId() {
		// The -1 sentinel from getUserId passes straight through when the wrapped user has no id.
		return userInfo.getUserId();
	}

	@Override
	public String getTitle(Context context) {
		return userInfo.getNickName();
	}

	@Override
	public int getNavigationTitleRes() {
		return R.string.activity_title_self_qr_code;
	}

	@Override
	public int getQRAlertInfoRes() {
		return R.string.self_qr_code_alert_info;
	}

	@Override
	public int getQRIconRes() {
		return R.drawable.user_default_icon;
	}

	@Override
	public Object getObject() {
		return userInfo;
	}
}
