/*
 * Public-field model of one chat message, with SerializedName mapping the server keys onto
 * camelCase fields.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.vo.WZEmoji;
import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A chat message as the server sends it; LocalMessage(ChatMessage) reads the fields. The keys are
 * those ChatMessageApi.sendMessage posts.
 */
public class ChatMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("msg_id")
	public String msgId;
	@SerializedName("send_time")
	public String sendTime;
	/** 0 私聊, 1 群聊 */
	@SerializedName("type")
	public Integer chatType;
	@SerializedName("content_type")
	public Integer msgBodyType;
	/** 私聊为用户id，群聊为群id */
	@SerializedName("receiver_id")
	public Long receiverId;
	/**
	 * A full UserProfile object rather than an id.
	 */
	@SerializedName("sender")
	public UserProfile sender;
	@SerializedName("text")
	public String text;
	@SerializedName("emoji")
	public WZEmoji emoji;
	/**
	 * A message without media leaves this null rather than empty.
	 */
	@SerializedName("media_files")
	public ArrayList<WZMediaFile> mediaFiles;
}
