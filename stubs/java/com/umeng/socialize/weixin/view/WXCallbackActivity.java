// Stand-in for UMeng social SDK (com.umeng.socialize): the WeChat callback screen; no WeChat answers, so it closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Finishes at once without reading any WeChat reply.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
