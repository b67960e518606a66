/*
 * Presents a server emoji package to the emoticon picker as one tab of large emojis. Gson fills
 * the fields from JSON, or setEmojiList supplies the list. The EmoticonPackage methods then return
 * fixed layout values and the same emoji list. The tab shows a title, has no icon and has no
 * delete button.
 */
package com.sysato.me.model.vo;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.ui.view.emoticon.EmoticonItem;
import com.sysato.me.ui.view.emoticon.EmoticonPackage;

import java.util.List;

public class WZEmojiPackage implements EmoticonPackage {

	/**
	 * getRow returns EMOJI_ROW (4) and getLine returns EMOJI_LINE (2), so the picker gets these as
	 * its grid counts.
	 */
	private static final int EMOJI_ROW = 4;
	private static final int EMOJI_LINE = 2;

	private Long id;

	private String name;

	@SerializedName("url")
	private String xmlUrl;

	@SerializedName("create_name")
	private String createTime;

	@SerializedName("update_time")
	private String updateTime;

	private List<WZEmoji> emojis;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getIconUri() {
		return null;
	}

	@Override
	public boolean isShowTitle() {
		return true;
	}

	@Override
	public List<? extends EmoticonItem> getEmoticonList() {
		// Returns the same list object that setEmojiList stored or that Gson filled from "emojis",
		// so it is null until one of these sets it.
		return getEmojiList();
	}

	@Override
	public int getLine() {
		return EMOJI_LINE;
	}

	@Override
	public int getRow() {
		return EMOJI_ROW;
	}

	@Override
	public boolean isShowDeleteBtn() {
		return false;
	}

	public void setEmojiList(List<WZEmoji> list) {
		this.emojis = list;
	}

	public List<WZEmoji> getEmojiList() {
		return emojis;
	}
}
