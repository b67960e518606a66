/*
 * Error mapper for callers without a domain-specific table: getErrorMessage returns the 404
 * message, else the shared BaseErrorInfo message, else the caller's defaultMsgId.
 * ActivityErrorInfo also calls this class's getCodeMessage override, so the 404 check applies
 * there too.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class DefaultErrorInfo extends BaseErrorInfo {
	
	public DefaultErrorInfo(int errorCode, Context context) {
		super(errorCode, context);
	}
	
	public String getErrorMessage(int defaultMsgId) {
		String generalErrorMessage = null;
		if (code == 404) {
			// 404错误返回错误提示
			int msgId = R.string.alert_error_info_client_404_error;
			generalErrorMessage = context.getResources().getString(msgId);
		} else {
			generalErrorMessage = getCodeMessage();
			if (null == generalErrorMessage) {
				// Reached for any code outside the shared ones, for example 2010002, which this
				// class does not map itself.
				generalErrorMessage = context.getResources().getString(defaultMsgId);
			}
		}
		
		return generalErrorMessage;
	}
	
	@Override
	protected String getCodeMessage() {
		String generalErrorMessage = null;
		if (code == 404) {
			// 404错误返回错误提示
			int msgId = R.string.alert_error_info_client_404_error;
			generalErrorMessage = context.getResources().getString(msgId);
		} else {
			generalErrorMessage = super.getCodeMessage();
			if (null == generalErrorMessage) {
				switch (code) {
				default: break;
				}
			}
		}
		
		return generalErrorMessage;
	}
	
}
