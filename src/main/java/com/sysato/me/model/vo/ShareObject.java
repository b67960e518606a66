/*
 * Abstract base for shareable content: subclasses build the title and content for each share
 * target code and supply an image URL and a payload, while the image resource defaults to one logo
 * drawable.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import cn.intracircle.cnt.R;

import java.io.Serializable;

public abstract class ShareObject implements Serializable {
	
	private static final long serialVersionUID = -1581798685618876215L;
	
	public int getImageRes() {
		return R.drawable.logo_share;
	}
	
	public abstract String getTitle( Context context, int shareTargetApp );
	
	public abstract String getContent( Context context, int shareTargetApp );
	
	public abstract String getImageIconUrl();
	
	public abstract Object getShareData();
}
