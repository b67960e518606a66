/*
 * Returns one ChatMessage as the data of a BaseResponse through a plain getter and setter.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class ChatMessageSendResponse extends BaseResponse {
	
	private ChatMessage data;

	public ChatMessage getData() {
		return data;
	}

	public void setData(ChatMessage data) {
		this.data = data;
	}

}
