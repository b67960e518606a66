/*
 * Wraps the server's payment parameters and reports which channel to use: WECHAT only when WeChat
 * parameters are present, WALLET otherwise, including for null params. getPayType converts those
 * WeChat fields into a WxPayParams.
 */
package com.sysato.me.wallet;

import cn.intracircle.cnt.wxapi.WxPayParams;

import com.sysato.me.model.response.ThirdPartyPayParams;
import com.sysato.me.ui.activity.wallet.TradeConstants.PayChannel;
import com.sysato.me.ui.activity.wallet.WalletTradeBase;

import java.io.Serializable;

public class ThirdPartyPay extends WalletTradeBase implements Serializable {

	private static final long serialVersionUID = 3861058932121399144L;
	
	private ThirdPartyPayParams params;

	public ThirdPartyPay(ThirdPartyPayParams params) {
		this.params = params;
	}

	@Override
	public PayChannel getStatus() {
		if (params == null) {
			return PayChannel.WALLET;
		}
		
		if (params.wechat != null) {
			return PayChannel.WECHAT;
		}
		
		return PayChannel.WALLET;
	}

	@Override
	public WxPayParams getPayType() {
		if (params == null || params.wechat == null) {
			return null;
		}
		
		// A new WxPayParams is built on each call, copying the seven WeChat fields one to one;
		// null is returned when there is no WeChat block.
		WxPayParams payParams = new WxPayParams();
		payParams.appId = params.wechat.appid;
		payParams.nonceStr = params.wechat.noncestr;
		payParams.packageValue = params.wechat.packagevalue;
		payParams.partnerId = params.wechat.partnerid;
		payParams.prepayId = params.wechat.prepayid;
		payParams.timestamp = params.wechat.timestamp;
		payParams.sign = params.wechat.sign;
		
		return payParams;
	}
}
