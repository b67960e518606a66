/*
 * Turns an account-related error code into a user-facing string. The shared codes from
 * BaseErrorInfo.getCodeMessage take priority. Account codes from 2000001 to 2000013, and 10000007,
 * then map to their own string resources, and any other code falls back to the caller's
 * defaultMsgId.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class AccountErrorInfo extends BaseErrorInfo {
	
	public AccountErrorInfo(int errorCode, Context context) {
		super(errorCode, context);
	}
	
	public String getErrorMessage(int defaultMsgId) {
		String generalErrorMessage = super.getCodeMessage();
		if (null != generalErrorMessage) {
			return generalErrorMessage;
		}
		
			
		// Several codes share a string; for example, 2000002 and 2000003 both give
		// account_not_exist. msgId is reassigned on every path, so -1 never reaches getString.
		int msgId = -1;
		switch (code) {
		
		case 2000001:
			msgId = R.string.account_already_exist;
			break;
		case 2000002:
		case 2000003:
			msgId = R.string.account_not_exist;
			break;
		case 2000004:
			msgId = R.string.alert_info_account_password_incorrect;
			break;
		case 2000005:
		case 2000006:
			msgId = R.string.alert_info_verify_code_error;
			break;
		case 2000007:
			msgId = R.string.alert_info_verify_code_expired;
			break;
		case 2000008:
			msgId = R.string.register_failed;
			break;
		case 2000009:
		case 2000012:
			msgId = R.string.alert_info_not_public_account;
			break;
		case 2000010:
			msgId = R.string.alert_code_send_failed;
			break;
		case 2000013:
			msgId = R.string.alert_info_password_not_init;
			break;
		case 10000007:
			msgId = R.string.login_failed_get_user_info_failed;
			break;
		default: 
			msgId = defaultMsgId;
			break;
		}
		
		generalErrorMessage = context.getResources().getString(msgId);
		return generalErrorMessage;
	}
	
}
