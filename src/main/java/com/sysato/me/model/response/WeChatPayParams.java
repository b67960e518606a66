/*
 * The fields of a WeChat payment request as returned by the server, all kept as strings, including
 * the timestamp.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WeChatPayParams implements Serializable {
    
    private static final long serialVersionUID = -7791341049204364895L;
    
    public String appid;
    public String partnerid;
    public String prepayid;
    @SerializedName("package")
    public String packagevalue;
    public String noncestr;
    public String timestamp;
    public String sign;

}
