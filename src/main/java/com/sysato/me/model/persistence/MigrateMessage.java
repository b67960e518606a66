/*
 * Maps the message table of the older database and converts each row into a new, unsaved
 * DBMessage.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Message table of the version 1 database, read only by DatabaseManager.migrate.
 */
@Table(id = "_id", name = "woo_message")
public class MigrateMessage extends Model {
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "msg_id")
	public String _msg_id;
	@Column(name = "status")
	public Integer _status;
	/**
	 * The old column type holds the chat type and content_type holds the body type. These are the
	 * same keys ChatMessage reads into chatType and msgBodyType.
	 */
	@Column(name = "type")
	public Integer _chat_type;
	@Column(name = "content_type")
	public Integer _msg_type;
	@Column(name = "send_time")
	public String _send_time;
	@Column(name = "text")
	public String _text;
	@Column(name = "group_id")
	public Long _group_id;
	@Column(name = "peer_id")
	public Long _peer_id;
	@Column(name = "thread_id")
	public Long _thread_id;

	/**
	 * Copies the ten columns by field; the old row id is not carried over.
	 */
	public DBMessage convertDbMessage() {
		DBMessage message = new DBMessage();
		message._owner_id = _owner_id;
		message._msg_id = _msg_id;
		message._status = _status;
		message._chat_type = _chat_type;
		message._msg_type = _msg_type;
		message._send_time = _send_time;
		message._text = _text;
		message._group_id = _group_id;
		message._peer_id = _peer_id;
		message._thread_id = _thread_id;
		return message;
	}
}
