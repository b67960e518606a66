/*
 * Immutable holder of an icon resource id and a title for one entry of the horizontal pop-up menu.
 */
package com.sysato.me.ui.view.horizontalpopmenu;

/**
 * 横向弹出菜单的一项：图标和标题。
 */
public class HorizontalMenuItem {

	private int iconRes;
	private String title;

	public HorizontalMenuItem(int iconRes, String title) {
		this.iconRes = iconRes;
		this.title = title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getTitle() {
		return title;
	}
}
