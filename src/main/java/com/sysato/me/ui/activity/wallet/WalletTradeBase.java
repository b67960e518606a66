/*
 * Serializable base for wallet trades; subclasses supply a TradeConstants.PayChannel through
 * getStatus and WxPayParams through getPayType.
 */
package com.sysato.me.ui.activity.wallet;

import cn.intracircle.cnt.wxapi.WxPayParams;

import java.io.Serializable;

public abstract class WalletTradeBase implements Serializable {

    private static final long serialVersionUID = -40416327196888931L;

    public abstract TradeConstants.PayChannel getStatus();

    public abstract WxPayParams getPayType();

}
