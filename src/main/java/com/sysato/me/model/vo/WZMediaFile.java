/*
 * Describes one image, video or audio attachment, with server fields, a local path and an
 * original-file flag. It can be created from a local file, from Gson JSON or from a Parcel. It can
 * be written as a full Gson JSON object or as a server JSON object without the local-only fields.
 * Nullable boxed fields sit behind primitive getters that map null to -1 or 0, while the *Obj
 * getters expose the null.
 */
package com.sysato.me.model.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sysato.me.config.ImageSizePolicy;
import com.sysato.me.util.AudioRecorder;
import com.sysato.me.util.BitmapUtils;
import com.sysato.me.util.FileUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WZMediaFile implements Parcelable, Serializable {

	public static final int DEFAULT_IMAGE_THUMB_MAX_SIZE_KB = 50;
	public static final int THUMB_IMAGE_MIN_SIZE_BASE = 300;
	public static final int THUMB_IMAGE_MIN_SIZE = 650;

	public interface Type {
		int WZ_IMAGE = 0;
		int WZ_VIDEO = 1;
		int WZ_AUDIO = 2;
	}

	private static final long serialVersionUID = 2461695730543444209L;

	/**
	 * Lets Android rebuild instances from a Parcel through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<WZMediaFile> CREATOR =
			new Parcelable.Creator<WZMediaFile>() {

				@Override
				public WZMediaFile createFromParcel(Parcel parcel) {
					return new WZMediaFile(parcel);
				}

				@Override
				public WZMediaFile[] newArray(int size) {
					return new WZMediaFile[size];
				}
			};

	private Long id;
	private Integer type;
	private Integer image_width;
	private Integer image_height;
	private Long size;
	private Long duration;
	private String thumbnail_url;
	private String url;
	private String localPath; // local
	private String description;

	/**
	 * 指定使用原图
	 */
	public boolean forceUseOriginFile = false;

	public WZMediaFile() {
	}

	/**
	 * Reads the values in exactly the order writeToParcel writes them, so the two methods must
	 * change together. Because writeToParcel goes through the primitive getters, a null id or type
	 * comes back as -1, and a null width, height, size or duration comes back as 0.
	 */
	private WZMediaFile(Parcel parcel) {
		this.id = parcel.readLong();
		this.type = parcel.readInt();
		this.image_width = parcel.readInt();
		this.image_height = parcel.readInt();
		this.size = parcel.readLong();
		this.duration = parcel.readLong();
		this.thumbnail_url = parcel.readString();
		this.url = parcel.readString();
		this.localPath = parcel.readString();
		this.description = parcel.readString();
		this.forceUseOriginFile = parcel.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeLong(getId());
		parcel.writeInt(getType());
		parcel.writeInt(getImage_width());
		parcel.writeInt(getImage_height());
		parcel.writeLong(getSize());
		parcel.writeLong(getDuration());
		parcel.writeString(getThumbnail_url());
		parcel.writeString(getUrl());
		parcel.writeString(getLocalUrl());
		parcel.writeString(getDescription());
		parcel.writeInt(this.forceUseOriginFile ? 1 : 0);
	}

	/**
	 * Reads the width, height and byte size straight from the file at localPath, so the file must
	 * already exist. There is no id or url until the server assigns them.
	 */
	public static WZMediaFile createLocalImageFile(String localPath) {
		WZMediaFile image = new WZMediaFile();

		image.localPath = localPath;
		image.type = Type.WZ_IMAGE;
		image.image_width = BitmapUtils.getImageWidth(localPath);
		image.image_height = BitmapUtils.getImageHeight(localPath);
		image.size = FileUtils.getFileSize(localPath);

		return image;
	}

	/**
	 * Measures the duration with AudioRecorder and the byte size from the file itself. The int
	 * duration is widened to long.
	 */
	public static WZMediaFile createLocalAudioFile(String localPath) {
		WZMediaFile audio = new WZMediaFile();

		audio.localPath = localPath;
		audio.type = Type.WZ_AUDIO;
		audio.duration = (long) AudioRecorder.getAudioDuration(localPath);
		audio.size = FileUtils.getFileSize(localPath);

		return audio;
	}

	public String getThumbnailUrl() {
		ImageSizePolicy imageSizePolicy = new ImageSizePolicy();

		if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
			return "file://" + localPath;
		} else if (!TextUtils.isEmpty(url)) {
			return imageSizePolicy
					.buildResizedUrl(url, getSize(), getImage_width(), getImage_height());
		}

		return "";
	}

	@Override
	public WZMediaFile clone() {
		WZMediaFile newFile = new WZMediaFile();

		if (this.id != null) {
			newFile.id = this.id;
		}
		if (this.type != null) {
			newFile.type = this.type;
		}
		if (this.image_width != null) {
			newFile.image_width = this.image_width;
		}
		if (this.image_height != null) {
			newFile.image_height = this.image_height;
		}
		if (this.size != null) {
			newFile.size = this.size;
		}
		if (this.duration != null) {
			newFile.duration = this.duration;
		}
		if (this.thumbnail_url != null) {
			newFile.thumbnail_url = String.valueOf(this.thumbnail_url);
		}
		if (this.url != null) {
			newFile.url = String.valueOf(this.url);
		}
		if (this.localPath != null) {
			newFile.localPath = String.valueOf(this.localPath);
		}
		if (this.description != null) {
			newFile.description = String.valueOf(this.description);
		}

		newFile.forceUseOriginFile = this.forceUseOriginFile;
		return newFile;
	}

	/**
	 * Gson serializes every field under its Java name, including localPath and forceUseOriginFile,
	 * and skips null fields by default. If JSONObject cannot parse that text, an empty object is
	 * returned.
	 */
	public JSONObject toJsonObject() {
		String jsonString = new Gson().toJson(this);
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Builds the upload form by hand. Only non-null fields are included, and localPath and
	 * forceUseOriginFile are left out.
	 */
	public JSONObject toServerJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			if (id != null) {
				jsonObject.put("id", this.id);
			}
			if (type != null) {
				// The type is sent as a string, for example "0" for an image, while the other
				// numbers stay numeric.
				jsonObject.put("type", String.valueOf(this.type));
			}
			if (image_width != null) {
				jsonObject.put("image_width", this.image_width);
			}
			if (image_height != null) {
				jsonObject.put("image_height", this.image_height);
			}
			if (size != null) {
				jsonObject.put("size", this.size);
			}
			if (duration != null) {
				jsonObject.put("duration", this.duration);
			}
			if (thumbnail_url != null) {
				jsonObject.put("thumbnail_url", this.thumbnail_url);
			}
			if (url != null) {
				jsonObject.put("url", this.url);
			}
			if (description != null) {
				jsonObject.put("description", this.description);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * A null type reads as -1 here, so it is neither image nor audio.
	 */
	public boolean isImage() {
		return getType() == Type.WZ_IMAGE;
	}

	public boolean isAudio() {
		return getType() == Type.WZ_AUDIO;
	}

	/**
	 * -1 marks a missing id; getIdObj returns the raw null instead.
	 */
	public long getId() {
		return id == null ? -1 : id.longValue();
	}

	public Long getIdObj() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getType() {
		return type == null ? -1 : type.intValue();
	}

	public Integer getTypeObj() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public int getImage_width() {
		return image_width == null ? 0 : image_width.intValue();
	}

	public Integer getImageWidthObj() {
		return image_width;
	}

	public void setImage_width(Integer image_width) {
		this.image_width = image_width;
	}

	public int getImage_height() {
		return image_height == null ? 0 : image_height.intValue();
	}

	public Integer getImageHeightObj() {
		return image_height;
	}

	public void setImage_height(Integer image_height) {
		this.image_height = image_height;
	}

	public long getSize() {
		return size == null ? 0 : size.longValue();
	}

	public Long getSizeObj() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public long getDuration() {
		return duration == null ? 0 : duration.longValue();
	}

	public Long getDurationObj() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getThumbnail_url() {
		return thumbnail_url;
	}

	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalUrl() {
		return this.localPath;
	}

	public void setLocalUrl(String localPath) {
		this.localPath = localPath;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getUseOriginImageObj() {
		return this.forceUseOriginFile;
	}

	/**
	 * A null argument leaves the current flag unchanged instead of clearing it.
	 */
	public void setUseOriginImage(Boolean forceUseOriginFile) {
		if (forceUseOriginFile != null) {
			this.forceUseOriginFile = forceUseOriginFile.booleanValue();
		}
	}

}
