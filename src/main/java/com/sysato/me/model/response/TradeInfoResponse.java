/*
 * Wraps a single TradeOrderInfo as the data of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class TradeInfoResponse extends BaseResponse {
    
    public TradeOrderInfo data;

}
