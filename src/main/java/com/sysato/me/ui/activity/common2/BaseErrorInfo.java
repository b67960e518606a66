/*
 * Base for the error-message classes. It keeps the error code and the Context used to read
 * strings. getCodeMessage resolves the codes that every subclass treats alike and returns null for
 * the rest, so the subclass can decide.
 */
package com.sysato.me.ui.activity.common2;

import android.content.Context;

import cn.intracircle.cnt.R;

public class BaseErrorInfo {
	protected int code = 0;
	protected Context context = null;
	
	public BaseErrorInfo(int errorCode, Context context) {
		this.code = errorCode;
		this.context = context;
	}
	
	/**
	 * @return 如果返回null，说明没有相关的公共错误信息，由子类单独处理errorCode
	 */
	protected String getCodeMessage() {
		String generalErrorMessage = null;
		// 404 is tested before the 400–499 range so that it gets its own message. For example, 403
		// falls into the 4xx message and 502 into the 5xx message.
		if (code == 404) {
			// 404错误的描述
			int msgId = R.string.alert_error_info_client_404_error;
			generalErrorMessage = context.getString(msgId);
		} else if (code >= 400 && code < 500) {
			// 其他客户端错误的描述
			int msgId = R.string.alert_error_info_client_4xx_error;
			generalErrorMessage = context.getString(msgId);
		} else if (code >= 500 && code < 600) {
			// 服务器错误的描述
			int msgId = R.string.alert_error_info_server_5xx_error;
			generalErrorMessage = context.getString(msgId);
		} else {
			// Outside the HTTP ranges, a few app-wide codes have fixed messages; 1000000 and
			// 30000000 reuse the server-error string.
			switch (code) {
			case 20000001:
				int msgId = R.string.common_no_internet;
				generalErrorMessage = context.getString(msgId);
				break;
			case 1000001:
			case 1000002:
			case 10000001:
				generalErrorMessage = context.getString(R.string.alert_error_info_client_error);
				break;
			case 10000008:
				generalErrorMessage = context.getString(R.string.alert_error_info_file_not_exist);
				break;
			case 1000000:
			case 30000000:
				generalErrorMessage = context.getString(R.string.alert_error_info_server_5xx_error);
				break;
			default: break;
			}
		}
		
		return generalErrorMessage;
	}
	
}
