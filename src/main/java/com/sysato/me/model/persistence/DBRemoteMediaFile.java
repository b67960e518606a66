/*
 * Stores one media file as an ActiveAndroid row in remote_media_file and converts between that row
 * and the WZMediaFile value object. The WZMediaFile constructor and convertToWZMediaFile copy the
 * same eleven file fields in opposite directions. Neither of them touches _related_uuid, so
 * whoever creates a row assigns that link before saving. updateContent copies the same eleven
 * fields from another row, so an existing row can be rewritten in place.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sysato.me.model.vo.WZMediaFile;

/**
 * One media file row. related_uuid ties it to the message id or publish uuid it belongs to; a
 * publish cover is referenced by its row id instead.
 */
@Table(id = "_id", name = "remote_media_file")
public class DBRemoteMediaFile extends Model {
	/**
	 * Not set by either constructor; the code that creates the row assigns it.
	 */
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
	@Column(name = "use_origin_image")
	public Boolean _use_origin_image;

	public DBRemoteMediaFile() {
	}

	/**
	 * Copies the Obj getters into the boxed columns and leaves _related_uuid null.
	 */
	public DBRemoteMediaFile(WZMediaFile file) {
		_media_id = file.getIdObj();
		_type = file.getTypeObj();
		_image_width = file.getImageWidthObj();
		_image_height = file.getImageHeightObj();
		_size = file.getSizeObj();
		_duration = file.getDurationObj();
		_thumbnail_url = file.getThumbnail_url();
		_url = file.getUrl();
		_local_path = file.getLocalUrl();
		_description = file.getDescription();
		_use_origin_image = file.getUseOriginImageObj();
	}

	/**
	 * Takes the file fields of another row and keeps this row's id and related_uuid, so a cover
	 * stays the same row.
	 */
	public void updateContent(DBRemoteMediaFile file) {
		_media_id = file._media_id;
		_type = file._type;
		_image_width = file._image_width;
		_image_height = file._image_height;
		_size = file._size;
		_duration = file._duration;
		_thumbnail_url = file._thumbnail_url;
		_url = file._url;
		_local_path = file._local_path;
		_description = file._description;
		_use_origin_image = file._use_origin_image;
	}

	/**
	 * Returns a new WZMediaFile built from the columns. Neither _related_uuid nor the row id is
	 * carried over, so the result does not record which message or publish it belongs to.
	 */
	public WZMediaFile convertToWZMediaFile() {
		WZMediaFile file = new WZMediaFile();
		file.setId(_media_id);
		file.setType(_type);
		file.setImage_width(_image_width);
		file.setImage_height(_image_height);
		file.setSize(_size);
		file.setDuration(_duration);
		file.setThumbnail_url(_thumbnail_url);
		file.setUrl(_url);
		file.setLocalUrl(_local_path);
		file.setDescription(_description);
		file.setUseOriginImage(_use_origin_image);
		return file;
	}
}
