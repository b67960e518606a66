package com.sysato.me.model.response;

/**
 * 第三方注册结果，与手机注册结果同形。
 */
public class ThirdPartyRegisterUserInfo extends RegisterUserInfo {
}
