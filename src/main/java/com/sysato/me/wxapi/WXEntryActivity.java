package com.sysato.me.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信模块回调Activity。
 */
public class WXEntryActivity extends WXCallbackActivity
{
}
