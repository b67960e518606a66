/*
 * Wraps a WalletDetail as the data of a BaseResponse.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.WalletDetail;

public class WalletDetailResponse extends BaseResponse {

    public WalletDetail data;
    
}
