// Stand-in for UMeng social SDK (com.umeng.socialize): share content for one platform.
package com.umeng.socialize.media;

public class SmsShareContent extends BaseShareContent {
}
