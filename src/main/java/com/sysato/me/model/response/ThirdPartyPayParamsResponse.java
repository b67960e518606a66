/*
 * Wraps ThirdPartyPayParams as the data of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

public class ThirdPartyPayParamsResponse extends BaseResponse {
    
    public ThirdPartyPayParams data;

}
