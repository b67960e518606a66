/*
 * Wraps a single RedPacketInfo as the data of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class RedPacketInfoRespones extends BaseResponse{

    public RedPacketInfo data;
}
