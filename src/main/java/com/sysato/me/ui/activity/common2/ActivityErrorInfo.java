/*
 * Maps error codes from activity operations (membership, joining, check-in, tickets) to string
 * resources. It first asks getCodeMessage, which DefaultErrorInfo overrides, so 404 and the
 * BaseErrorInfo ranges are handled before the activity-specific switch. Unmatched codes use
 * defaultMsgId.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class ActivityErrorInfo extends DefaultErrorInfo {
	
	public ActivityErrorInfo(int errorCode, Context context) {
		super(errorCode, context);
	}
	
	@Override
	public String getErrorMessage(int defaultMsgId) {
		String generalErrorMessage = super.getCodeMessage();
		if (null != generalErrorMessage) {
			return generalErrorMessage;
		}
		
			
		int msgId = -1;
		// 1000003 shares the not-member message with 2010003, and ticket codes 2010015 to 2010017
		// each have their own string. For example, code 2010010 returns the incorrect check-in
		// code message.
		switch (code) {
		
		case 2010002:
			msgId = R.string.alert_activity_staff_full;
			break;
		case 1000003:
		case 2010003:
			msgId = R.string.alert_activity_not_member;
			break;
		case 2010004:
			msgId = R.string.alert_activity_can_not_delete_has_member;
			break;
		case 2010005:
			msgId = R.string.alert_activity_join_ended;
			break;
		case 2010006:
			msgId = R.string.alert_activity_activity_cancled;
			break;
		case 2010007:
			msgId = R.string.alert_activity_activity_end;
			break;
		case 2010008:
			msgId = R.string.alert_activity_activity_not_start;
			break;
		case 2010009:
			msgId = R.string.alert_activity_activity_check_in_closed;
			break;
		case 2010010:
			msgId = R.string.alert_activity_activity_check_in_code_incorrect;
			break;
		case 2010016:
			msgId = R.string.activity_ticket_invalid;
			break;
		case 2010015:
			msgId = R.string.activity_ticket_expires;
			break;
		case 2010017:
			msgId = R.string.activity_ticket_used;
			break;
		default:
			msgId = defaultMsgId;
			break;
		}
		
		generalErrorMessage = context.getResources().getString(msgId);
		return generalErrorMessage;
	}
	
}
