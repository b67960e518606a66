// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the answer to a WeChat pay request.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    public String prepayId;
}
