// Stand-in for UMeng social SDK (com.umeng.socialize): a platform's single sign-on handler.
package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * The stand-in's sign-in needs no platform app, so a registered handler counts its client as
 * installed. No authorization activity is ever started, so there is no result to take back.
 */
public class UMSsoHandler {

    private final int requestCode;

    public UMSsoHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean isClientInstalled() {
        return true;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
