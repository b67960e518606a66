/*
 * Wraps a PublishInfo activity as a QRShareObject, so the QR-sharing code can get its id, a
 * display title and the string and drawable resources for the QR screen. The object type is the
 * fixed code 3.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

public class ActivityQRShare extends QRShareObject {

	private static final long serialVersionUID = 2912543600822528224L;
	private PublishInfo mActivity;

	public ActivityQRShare(PublishInfo activity) {
		mActivity = activity;
	}

	@Override
	public Object getObject() {
		return mActivity;
	}

	@Override
	public int getObjectType() {
		return 3;
	}

	@Override
	public long getObjectId() {
		// Requires a non-null activity; the constructor does not check it.
		return mActivity.getId();
	}

	@Override
	public String getTitle(Context context) {
		// A null or empty activity title falls back to the generic common_activity string.
		String title = mActivity.getTitle();
		if (TextUtils.isEmpty(title)) {
			title = context.getString(R.string.common_activity);
		}

		return title;
	}

	@Override
	public int getNavigationTitleRes() {
		return R.string.activity_title_activity_qr_code;
	}

	@Override
	public int getQRAlertInfoRes() {
		return R.string.activity_qr_code_alert_info;
	}

	@Override
	public int getQRIconRes() {
		return R.drawable.activity_qr_code_icon;
	}
}
