/*
 * Adapts a check-in to the QRShareObject contract. It supplies the wrapped object, its id, a fixed
 * type code, and the resource ids for the QR screen's navigation title, alert text and icon. The
 * title is the check-in's reason text, or a fixed string resource when that text is empty.
 */
package com.sysato.me.model.vo;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

public class ActivityCheckinQRShare extends QRShareObject {

    private static final long serialVersionUID = 4947884086173612907L;
    
    private WZActivityCheckIn mCheckIn;
    
    public ActivityCheckinQRShare(WZActivityCheckIn activityCheckIn) {
        this.mCheckIn = activityCheckIn;
    }

    @Override
    public Object getObject() {
        return mCheckIn;
    }

    @Override
    public int getObjectType() {
        return 2;
    }

    @Override
    public long getObjectId() {
        // Dereferences the wrapped check-in, so the constructor must have received a non-null one
        // before this is called.
        return mCheckIn.getId();
    }

    @Override
    public String getTitle(Context context) {
        String title = mCheckIn.getReason();
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.activity_title_sign_up_activity_check_in);
        }

        return title;
    }

    @Override
    public int getNavigationTitleRes() {
        return R.string.activity_title_activity_check_in_qr_code;
    }

    @Override
    public int getQRAlertInfoRes() {
        return R.string.activity_check_in_qr_code_alert_info;
    }

    @Override
    public int getQRIconRes() {
        return R.drawable.activity_qr_code_icon;
    }
}
