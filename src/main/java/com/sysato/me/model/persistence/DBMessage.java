/*
 * Stores a chat message as a message row and rebuilds a LocalMessage from that row. The
 * constructor turns the content into a string: emoji content goes into the emoji column, and each
 * other listed content type goes into text through its own text or JSON method. It also reduces
 * sender and receiver to a group id and a peer id. It then sets thread_id to the group id for
 * group chats and to the peer id otherwise. convertToWzMessage reverses these steps: it picks the
 * content class from getContentType() once the stored fields are set, and restores sender and
 * receiver from the owner, peer and group ids.
 */
package com.sysato.me.model.persistence;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.Gson;
import com.sysato.me.chat.message.EmojiMessage;
import com.sysato.me.chat.message.GroupEventMessage;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MessageContent;
import com.sysato.me.chat.message.OpenedRedPacketContent;
import com.sysato.me.chat.message.RedPacketContent;
import com.sysato.me.chat.message.ShareGroupContent;
import com.sysato.me.chat.message.PublishContent;
import com.sysato.me.chat.message.RedPacketContent2;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZEmoji;

@Table(id = "_id", name = "message")
public class DBMessage extends Model {
	@Column(name = "owner_id")
	public Long _owner_id;
	@Column(name = "msg_id")
	public String _msg_id;
	@Column(name = "status")
	public Integer _status;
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
	@Column(name = "emoji")
	public String _emoji;
	
	public DBMessage(){
		
	}
	
	public DBMessage(LocalMessage message, Long ownerId){
		_owner_id = ownerId;
		_msg_id = message.getMsgId();
		_status = message.getStatus();
		_chat_type = message.getChatType();
		_msg_type = message.getBodyType();
		_send_time = message.getSendTime();
		
		// A null content, or a type not listed here, leaves both text and emoji null.
		MessageContent content = message.getContent();
		if (content instanceof TextContent) {
			_text = ((TextContent) content).getText();
		} else if (content instanceof GroupEventMessage) {
			_text = ((GroupEventMessage) content).getEventJson();
		} else if (content instanceof ShareGroupContent) {
			_text = ((ShareGroupContent) content).toShareJson();
		} else if (content instanceof PublishContent) {
			_text = ((PublishContent) content).getShareObjJsonStr();
		} else if (content instanceof EmojiMessage) {
			_emoji = ((EmojiMessage) content).toJson2();
		} else if (content instanceof RedPacketContent) {
			_text = ((RedPacketContent) content).toJson();
		} else if (content instanceof OpenedRedPacketContent) {
			_text = ((OpenedRedPacketContent) content).toJson();
		} else if (content instanceof RedPacketContent2) {
			_text = ((RedPacketContent2) content).toJsonString();
		}
		
		// For a message with isSent() true, message.getSender() must be non-null; the sender
		// becomes the peer, and the receiver is not stored because it is the owner or the group.
		if(message.isSent()){
			//对于收到的消息
			if(message.isGroupChat()){
				_group_id = message.getGroupId();
			}
			// In a group chat both the group id and the sender's id are kept; an outgoing group
			// message keeps no peer id.
			_peer_id = message.getSender().getUserId();
		}else{
			//对于发出的消息
			if(message.isGroupChat()){
				_group_id = message.getGroupId();
			}else{
				_peer_id = message.getReceiverId();
			}
		}
		
		// Example: a private chat with peer 42 gets thread 42, and any message in group 7 gets
		// thread 7 whoever sent it.
		if(message.isGroupChat()){
			_thread_id = _group_id;
		}else{
			_thread_id = _peer_id;
		}
	}
	
	public LocalMessage convertToWzMessage(){
		LocalMessage message = new LocalMessage();
		message.setMsgId(_msg_id);
		message.setStatus(_status);
		message.setChatType(_chat_type);
		message.setBodyType(_msg_type);
		message.setSendTime(_send_time);
		
		// TEXT always gets a TextContent, even when _text is null; every other listed type gets no
		// content when the column is empty.
		if(message.getContentType() == LocalMessage.ContentType.TEXT){
			message.setContent(new TextContent(_text));
		}else if(message.getContentType() == LocalMessage.ContentType.GROUP_EVENT){
			if(!TextUtils.isEmpty(_text)){
				message.setContent(new GroupEventMessage(_text));
			}
		}else if(message.getContentType() == LocalMessage.ContentType.SHARE_OBJECT){
			if(!TextUtils.isEmpty(_text)){
				message.setContent(new ShareGroupContent(_text));
			}
		}else if(message.getContentType() == LocalMessage.ContentType.SHARE_PUBLISH){
			if(!TextUtils.isEmpty(_text)){
				message.setContent(new PublishContent(_text));
			}
		}else if(message.getContentType() == LocalMessage.ContentType.RED_PACKET){
			if(!TextUtils.isEmpty(_text)){
				message.setContent(new RedPacketContent(_text));
			}
		}else if(message.getContentType() == LocalMessage.ContentType.RED_PACKET_OPEND_EVENT){
			if(!TextUtils.isEmpty(_text)){
				message.setContent(new OpenedRedPacketContent(_text));
			}
		}else if(message.getContentType() == LocalMessage.ContentType.SPLIT_RED_PACKET){
			if(!TextUtils.isEmpty(_text)){
				message.setContent(new RedPacketContent2(_text));
			}
		}
		// This check runs after the type switch, so a non-empty emoji column replaces any content
		// set above.
		if(_emoji!=null && !TextUtils.isEmpty(_emoji)){
			Gson gson = new Gson();
			WZEmoji emoji = gson.fromJson(_emoji, WZEmoji.class);
			message.setContent(new EmojiMessage(emoji));
		}
		
		// In this branch the stored peer becomes the sender, and the receiver is the group in a
		// group chat or the owner otherwise.
		if(message.isSent()){
			//对于收到的消息
			UserInfo sender = new UserInfo();
			sender.setUserId(_peer_id);
			message.setSender(sender);
			if(message.isGroupChat()){
				//群消息
				message.setGroupId(_group_id);
				message.setReceiverId(_group_id);
			}else{
				//个人消息
				message.setReceiverId(_owner_id);
			}
		}else{
			// An outgoing message is rebuilt with the owner as sender, and the receiver is the
			// group or the stored peer.
			UserInfo sender = new UserInfo();
			sender.setUserId(_owner_id);
			message.setSender(sender);
			if(message.isGroupChat()){
				//群消息
				message.setGroupId(_group_id);
				message.setReceiverId(_group_id);
			}else{
				//个人消息
				message.setReceiverId(_peer_id);
			}
		}
		
		return message;
	}
	
}
