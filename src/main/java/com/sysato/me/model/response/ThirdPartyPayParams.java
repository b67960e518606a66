/*
 * Groups the third-party payment parameters; here it holds only the WeChat set.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

public class ThirdPartyPayParams implements Serializable {

    private static final long serialVersionUID = 238914173296930147L;
    
    public WeChatPayParams wechat;

}
