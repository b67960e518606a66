/*
 * Serializable holder for the server-issued payment fields, so it can travel in an Intent or
 * Bundle. WxPayHelper copies each field unchanged into a PayReq.
 */
package cn.intracircle.cnt.wxapi;

import java.io.Serializable;

/**
 * 微信支付参数, 由服务器下发.
 */
public class WxPayParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timestamp;
    public String sign;
    /** Sent with the request and back with its result, so a screen takes only its own result. */
    public String transaction;
}
