/*
 * Shares the app itself with fixed strings; it returns no image URL or data and keeps the base
 * logo drawable.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import cn.intracircle.cnt.R;

public class ShareAppObject extends ShareObject {

	private static final long serialVersionUID = -4137673373498600188L;

	@Override
	public String getTitle(Context context, int shareTargetApp) {
		return context.getString(R.string.app_share_title);
	}

	@Override
	public String getContent(Context context, int shareTargetApp) {
		// Target 7 gets the title text as content, and every other target gets the subtitle.
		return shareTargetApp == 7 ? context.getString(R.string.app_share_title) : context
		        .getString(R.string.app_share_sub_title);
	}

	@Override
	public String getImageIconUrl() {
		return null;
	}

	@Override
	public Object getShareData() {
		return null;
	}

}
