/*
 * Maps friend-related error codes to strings. Unlike the other mappers, 404 here yields
 * friend_not_found rather than the generic 404 text, because it is tested before getCodeMessage.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class FriendErrorInfo extends BaseErrorInfo {
	
	public FriendErrorInfo(int errorCode, Context context) {
		super(errorCode, context);
	}
	
	public String getErrorMessage(int defaultMsgId) {
		String generalErrorMessage = null;
		if (code == 404) {
			generalErrorMessage = context.getResources().getString(R.string.friend_not_found);
		} else {
			generalErrorMessage = super.getCodeMessage();
			if (null != generalErrorMessage) {
				return generalErrorMessage;
			}
			
				
			int msgId = -1;
			// Codes 2040001 to 2040003 have friend-specific strings; any other code that is not
			// shared shows defaultMsgId.
			switch (code) {
			case 2040001:
				msgId = R.string.alert_friend_error_info_not_friend;
				break;
			case 2040002:
				msgId = R.string.alert_friend_error_info_add_self_as_friend;
				break;
			case 2040003:
				msgId = R.string.alert_friend_error_info_quanerli_secretary;
				break;
			default: 
				msgId = defaultMsgId;
				break;
			}
			
			generalErrorMessage = context.getResources().getString(msgId);
		}
		
		return generalErrorMessage;
	}
	
}
