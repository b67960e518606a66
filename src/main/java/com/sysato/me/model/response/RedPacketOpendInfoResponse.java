/*
 * Wraps a single RedPacketOpendInfo as the data of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class RedPacketOpendInfoResponse extends BaseResponse {
    
    public RedPacketOpendInfo data;
}
