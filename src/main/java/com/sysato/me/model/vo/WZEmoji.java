/*
 * Adapts a server emoji record, with its attached media file, into the emoticon picker's item
 * type. Gson fills the annotated fields from JSON, and the picker reads them back through the
 * EmoticonItem methods.
 */
package com.sysato.me.model.vo;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.ui.view.emoticon.EmoticonItem;
import com.sysato.me.util.FileUtils;

import java.io.Serializable;

public class WZEmoji implements EmoticonItem, Serializable {

	private static final long serialVersionUID = -5625979835420711441L;

	private Long id;

	private String name;

	@SerializedName("create_name")
	private String createTime;

	@SerializedName("update_time")
	private String updateTime;

	@SerializedName("media_file")
	private WZMediaFile info;

	public Long getId() {
		return id;
	}

	public WZMediaFile getInfo() {
		return info;
	}

	@Override
	public EmoticonType getType() {
		return EmoticonType.LARGE;
	}

	@Override
	public String getUri() {
		if (info != null) {
			if (FileUtils.isFileExists(info.getLocalUrl())) {
				return info.getLocalUrl();
			} else {
				return info.getUrl();
			}
		}
		return null;
	}

	@Override
	public String getContent() {
		return null;
	}

	@Override
	public String getName() {
		return name;
	}
}
