/*
 * List response that adds a Long amount beside a list of RedPacketSplitOpenInfo entries.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class OpendSplitRedPacketListResponse extends BaseListResponse {

    public Long amount;
    public List<RedPacketSplitOpenInfo> data;

}
