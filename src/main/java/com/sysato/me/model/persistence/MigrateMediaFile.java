/*
 * Maps the media file table of the older database and turns each row into a new, unsaved
 * DBRemoteMediaFile.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Media file table of the version 1 database, read only by DatabaseManager.migrate.
 */
@Table(id = "_id", name = "woo_media_file")
public class MigrateMediaFile extends Model {
	@Column(name = "related_uuid")
	public String _related_uuid;
	@Column(name = "media_id")
	public Long _media_id;
	@Column(name = "type")
	public Integer _type;
	@Column(name = "image_width")
	public Integer _image_width;
	@Column(name = "image_height")
	public Integer _image_height;
	@Column(name = "size")
	public Long _size;
	@Column(name = "duration")
	public Long _duration;
	@Column(name = "thumbnail_url")
	public String _thumbnail_url;
	@Column(name = "url")
	public String _url;
	@Column(name = "local_path")
	public String _local_path;
	@Column(name = "description")
	public String _description;

	/**
	 * Unlike the WZMediaFile constructor of DBRemoteMediaFile, this copies _related_uuid, so
	 * migrated files keep their link to a message or publish. The old table has no
	 * use_origin_image column, so _use_origin_image stays null.
	 */
	public DBRemoteMediaFile convertMediaFile() {
		DBRemoteMediaFile file = new DBRemoteMediaFile();
		file._related_uuid = _related_uuid;
		file._media_id = _media_id;
		file._type = _type;
		file._image_width = _image_width;
		file._image_height = _image_height;
		file._size = _size;
		file._duration = _duration;
		file._thumbnail_url = _thumbnail_url;
		file._url = _url;
		file._local_path = _local_path;
		file._description = _description;
		return file;
	}
}
