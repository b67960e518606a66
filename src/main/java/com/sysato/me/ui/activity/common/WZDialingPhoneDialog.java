/*
 * Asks the user to confirm a phone call to a number taken from an app-internal URI. onCreate binds
 * the views and parses the "phone_num" query parameter, and it closes the screen at once when no
 * number is found. The call button starts a direct call and closes, while cancel just closes.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.WZActivity;

public class WZDialingPhoneDialog extends WZActivity implements View.OnClickListener {
    
    /**
     * Only the scheme of this URI is used, to recognise the app's own links.
     */
    private static final Uri dialingPhoneUri = Uri.parse("intracircle://dialing_phone");
    
    private String phoneNum;
    
    private TextView phoneNumView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_dialog_dialing_phone);
        
        this.clearLoadingState();
        
        this.parsePhoneNumber();

        // A missing or empty number means there is nothing to call, so the dialog never appears.
        if (TextUtils.isEmpty(phoneNum)) {
            this.finish();
        } else {
            this.phoneNumView.setText(phoneNum);
        }
    }
    
    private void clearLoadingState() {
        this.phoneNumView = (TextView)this.findViewById(R.id.tv_dialing_phone_phone_num);
        this.findViewById(R.id.tv_dialing_phone_cancle).setOnClickListener(this);
        this.findViewById(R.id.tv_dialing_phone_call).setOnClickListener(this);
    }

    /**
     * Leaves phoneNum null when the intent has no data or its scheme differs; the host and path
     * are not checked.
     */
    private void parsePhoneNumber() {
        Uri uri = this.getIntent().getData();
        if (uri == null || !dialingPhoneUri.getScheme().equals(uri.getScheme())) {
            return;
        }
        
        // getQueryParameter decodes the value, so an encoded "+" or space in the number arrives
        // decoded.
        this.phoneNum = uri.getQueryParameter("phone_num");
    }
    
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dialing_phone_cancle:
                this.finish();
                break;
                
            case R.id.tv_dialing_phone_call:
                // ACTION_CALL dials right away instead of opening the dialer, which needs the
                // CALL_PHONE permission; the screen closes after the call starts.
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
                this.startActivity(i);
                this.finish();
                break;
        }
    }
}
