/*
 * Wraps a single RedPacketSplitOpenInfo as the data of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class RedPacketSplitOpenInfoResponse extends BaseResponse {
    
    public RedPacketSplitOpenInfo data;

}
