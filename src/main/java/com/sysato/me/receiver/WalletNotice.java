/*
 * Serializable wallet notice that pairs a numeric code with a detail string and turns the code
 * into localized text from string resources.
 */
package com.sysato.me.receiver;

import android.content.Context;

import cn.intracircle.cnt.R;

import java.io.Serializable;

public class WalletNotice implements Serializable {

    private static final long serialVersionUID = -6099600867960437364L;

    public int code;
    public String detail;

    public WalletNotice(int code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    public String getNoticeText(Context context) {
        String text = null;

        if ( context != null ) {
            int resourceId = 0;
            switch ( code ) {
                case 701:
                    resourceId = R.string.wallet_notify_rebate;
                    break;
                case 702:
                    resourceId = R.string.wallet_notify_withdraw_success;
                    break;
                case 703:
                    resourceId = R.string.wallet_notify_withdraw_failed;
                    break;
            }

            // A null context or a code other than 701, 702 or 703 yields null; for example, code
            // 704 leaves resourceId at 0, so no lookup happens.
            if ( resourceId != 0 ) {
                text = context.getString(resourceId);
            }
        }

        return text;
    }
}
