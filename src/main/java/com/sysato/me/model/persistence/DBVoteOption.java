/*
 * Stores one vote option of a publish in vote_option and converts it to and from WZVoteOption. The
 * option's media file is serialized with Gson into a single JSON text column and parsed back on
 * read. The stored JSON and the WZMediaFile class therefore have to stay compatible.
 */
package com.sysato.me.model.persistence;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;

/**
 * One vote option of the publish whose uuid is in publish_uuid. An image option keeps its media
 * file as JSON in media_json.
 */
@Table(id = "_id", name = "vote_option")
public class DBVoteOption extends Model {
	@Column(name = "publish_uuid")
	public String _publish_uuid;
	@Column(name = "option_id")
	public Long _option_id;
	@Column(name = "name")
	public String _name;
	@Column(name = "count")
	public Integer _count;
	@Column(name = "media_json")
	public String _media_json;

	public DBVoteOption() {
	}

	public DBVoteOption(WZVoteOption option, String publishUuid) {
		_publish_uuid = publishUuid;
		_option_id = option.getId();
		_name = option.getName();
		_count = option.getCount();
		// Without media the column stays null, which convertVoteOption treats as no media.
		if (option.getMedia_files() != null) {
			_media_json = new Gson().toJson(option.getMedia_files());
		}
	}

	public WZVoteOption convertVoteOption() {
		WZVoteOption option = new WZVoteOption();
		// A row saved without an id or a count reads back as 0, not null.
		option.setId(_option_id == null ? 0 : _option_id);
		option.setName(_name);
		option.setCount(_count == null ? 0 : _count);
		if (!TextUtils.isEmpty(_media_json)) {
			// Parses into a single WZMediaFile, matching the one object that the constructor wrote
			// with toJson.
			option.setMedia_files(new Gson().fromJson(_media_json, WZMediaFile.class));
		}
		return option;
	}
}
