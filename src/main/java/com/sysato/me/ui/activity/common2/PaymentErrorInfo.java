/*
 * Maps payment and red-packet error codes to strings, reusing several account codes but giving
 * 2000013 a payment-password message. Unlike its parent AccountErrorInfo, it checks its own table
 * before the shared codes in getCodeMessage, and it skips the parent's table entirely. Codes such
 * as 2000001 therefore fall through to the shared codes and then to defaultMsgId.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class PaymentErrorInfo extends AccountErrorInfo {
	
	public PaymentErrorInfo(int errorCode, Context context) {
		super(errorCode, context);
	}
	
	@Override
	public String getErrorMessage(int defaultMsgId) {
		int msgId = -1;
		switch (code) {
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
		case 2000013:
			msgId = R.string.alert_info_error_payment_pwd_not_init;
			break;
		case 2120001:
			msgId = R.string.alert_info_bonus_expired;
			break;
		case 2120003:
			msgId = R.string.alert_info_bonus_closed;
			break;
		case 2120004:
		case 2120005:
			msgId = R.string.alert_info_error_red_packet_not_exist;
			break;
		case 2120006:
			msgId = R.string.alert_info_error_trade_not_exist;
			break;
		case 2120009:
			msgId = R.string.alert_info_error_product_not_exist;
			break;
		case 2120008:
			msgId = R.string.alert_info_error_balance_not_enough;
			break;
		default:
			msgId = -1;
			break;
		}
		
		String errorMessage = null;
		// -1 marks a code with no payment mapping; for example, code 503 lands here and returns
		// the 5xx server message.
		if (msgId == -1) {
			errorMessage = super.getCodeMessage();
			if (null == errorMessage) {
				errorMessage = context.getResources().getString(defaultMsgId);
			}
		} else {
			errorMessage = context.getResources().getString(msgId);
		}
		
		return errorMessage;
	}
}
