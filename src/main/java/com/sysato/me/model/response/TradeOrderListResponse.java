/*
 * Paged list response whose data field holds TradeOrderInfo entries.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class TradeOrderListResponse extends BaseListResponse {
    
    public List<TradeOrderInfo> data;
    
}
