/*
 * Carries one page of ChatMessage entries in data, on top of the shared list response fields.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.ArrayList;

/**
 * A page of new chat messages (GET /message/).
 */
public class ChatMessageListResponse extends BaseListResponse {

	private ArrayList<ChatMessage> data;

	public ArrayList<ChatMessage> getData() {
		return data;
	}
}
