/*
 * Exposes one FunctionPermission as the public data field of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.FunctionPermission;

public class FunctionPermResponse extends BaseResponse {

    public FunctionPermission data;
}
