/*
 * Displays a QR code's text with links made clickable. The text comes from the "qr_info" extra on
 * first launch and from the saved state after recreation, and onSaveInstanceState writes it back
 * under the same key. The back button in the nav bar behaves like the system back key.
 */
package com.sysato.me.ui.activity.common;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.util.TextViewUtils;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;

public class QRInfoActivity extends WZActivity {

    private String qrInfo;

    private TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_info);

        // A non-null bundle means the activity is being recreated, so the saved text is used
        // instead of the intent.
        if (null != savedInstanceState) {
            this.qrInfo = savedInstanceState.getString("qr_info");
        } else {
            this.qrInfo = getIntent().getStringExtra("qr_info");
        }

        this.setupViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("qr_info", this.qrInfo);
    }

    private void setupViews() {
        NavBarView navBarView = (NavBarView) this.findViewById(R.id.nbv_qr_info_nav_bar);
        navBarView.setBackBtnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.infoView = (TextView) this.findViewById(R.id.tv_qr_info_text);
        this.infoView.setText(this.qrInfo);

        // Linking is applied after setText so it acts on the final text.
        TextViewUtils.addAutoLinks(this.infoView);
    }
}
