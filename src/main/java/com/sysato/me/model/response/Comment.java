/*
 * Models a comment on an object, either built locally through the static factories or filled in
 * through its setters. createTextComment and createAudioComment both start from createComment.
 * That method gives the new comment a temporary negative id, a fresh random UUID, equal create and
 * update times and the SENDING status. The factory then adds the text or one local audio file.
 * addAudio and getAudio share the media_files list: addAudio creates it on the first add, and
 * getAudio scans it for the first audio entry.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class Comment implements Serializable {

	private static final long serialVersionUID = -3265765527461937545L;

	public interface Type {
		int PUBLISH = 0;
	}
	
	/**
	 * Values stored in status; new local comments start as SENDING.
	 */
	public interface Status {
		int SENT = 0;
		int SENDING = 1;
		int SNED_FAILED = 2;
	}
	
	private long id;
    private long object_id;
    private int object_type; // 0表示活动;
    private Comment parent;
    private UserProfile author;
    private ArrayList<WZMediaFile> media_files;
    private String text;
    private int status; // 0发送成功，1发送中，2失败
    private String uuid;
    private String create_time;
    private String update_time;

    public static Comment createTextComment(String content) {
        Comment comment = createComment();

        comment.text = content;

        return comment;
    }

    public static Comment createAudioComment(String audioFile) {
        Comment comment = createComment();

        // An audio comment leaves text null and carries exactly one media entry.
        comment.media_files = new ArrayList<WZMediaFile>();
        comment.media_files.add(WZMediaFile.createLocalAudioFile(audioFile));

        return comment;
    }

    private static Comment createComment() {
        Comment comment = new Comment();

        // The current millisecond count is negated, so 5000 ms yields id -5000; any later setId
        // call replaces it.
        comment.id = -1 * System.currentTimeMillis();
        comment.uuid = UUID.randomUUID().toString();
        comment.create_time = DateUtils.getCurrentIsoTime();
        // Update time is copied from create time so both strings start equal.
        comment.setUpdate_time(comment.create_time);
        comment.setStatus(Status.SENDING);

        return comment;
    }
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getObject_id() {
		return object_id;
	}

	public void setObject_id(long object_id) {
		this.object_id = object_id;
	}

	public int getObject_type() {
		return object_type;
	}

	public void setObject_type(int object_type) {
		this.object_type = object_type;
	}

	public Comment getParent() {
		return parent;
	}

	public void setParent(Comment parent) {
		this.parent = parent;
	}

	public UserProfile getAuthor() {
		return author;
	}

	public void setAuthor(UserProfile author) {
		this.author = author;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public ArrayList<WZMediaFile> getMedia_files() {
		return media_files;
	}

	public void setMedia_files(ArrayList<WZMediaFile> media_files) {
		this.media_files = media_files;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Creates media_files on first use so callers need not check for null; each call appends one
	 * more entry.
	 */
	public void addAudio(String filePath) {
		if (this.media_files == null) {
			this.media_files = new ArrayList<WZMediaFile>();
		}
		this.media_files.add(WZMediaFile.createLocalAudioFile(filePath));
	}

	/**
	 * Returns null when the list is missing or empty, or when no entry has type 2; otherwise the
	 * first matching entry wins.
	 */
	public WZMediaFile getAudio() {
		if (this.media_files == null || this.media_files.size() == 0) {
			return null;
		}

		// media type 2 is audio
		for (WZMediaFile mediaFile : this.media_files) {
			if (mediaFile.getType() == 2) {
				return mediaFile;
			}
		}

		return null;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

}
