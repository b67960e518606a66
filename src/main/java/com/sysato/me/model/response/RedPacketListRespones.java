/*
 * Paged list response holding red packets plus a separate amount value.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class RedPacketListRespones extends BaseListResponse {
    
    public List<RedPacketInfo> data;

	public Long amount;
}
