/*
 * Resolves only the shared codes from BaseErrorInfo.getCodeMessage. For every other code, the
 * result is the string for the caller's defaultMsgId.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class GenericErrorInfo extends BaseErrorInfo {
	
	public GenericErrorInfo(int errorCode, Context context) {
		super(errorCode, context);
	}
	
	public String getErrorMessage(int defaultMsgId) {
		String generalErrorMessage = super.getCodeMessage();
		if (null != generalErrorMessage) {
			return generalErrorMessage;
		}
		
		if ((defaultMsgId == R.string.alert_error_info_unknow_error)) {
                generalErrorMessage = context.getResources().getString(defaultMsgId);
		} else {
			generalErrorMessage = context.getResources().getString(defaultMsgId);	
		}
		
		return generalErrorMessage;
	}
	
}
