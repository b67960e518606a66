/*
 * Shows a dialog-style notice that the server is being upgraded. When the launch intent carries a
 * full upgrade time range, the notice includes the window's start and end times; otherwise the
 * time line is hidden. Its only button closes the notice through the normal back path.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.api.base.TimeRange;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.DateUtils;

public class ServerUpgradingDialogActivity extends WZActivity {
    
    /**
     * Read from the "upgrading_info" extra; it may be null or only partly filled.
     */
    private TimeRange upgradingInfo;
    private TextView  timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dialog_server_upgrading);
        
        Intent intent = this.getIntent();
        upgradingInfo = (TimeRange)intent.getSerializableExtra("upgrading_info");
        
        this.clearLoadingState();
    }
    
    private void clearLoadingState() {
        this.timeView = (TextView)this.findViewById(R.id.tv_server_upgrading_time);
        // Both ends of the range are required; if either is missing the whole time line is hidden
        // rather than shown half empty.
        if (upgradingInfo == null || upgradingInfo.startTime == null || upgradingInfo.endTime == null) {
            this.timeView.setVisibility(View.GONE);
        } else {
            
            // Each ISO timestamp is reduced to hours and minutes, for example a window shown as
            // "02:00 - 04:00".
            String startTime = DateUtils.formatDate(DateUtils.parseIsoDate(upgradingInfo.startTime), "HH:mm");
            String endTime = DateUtils.formatDate(DateUtils.parseIsoDate(upgradingInfo.endTime), "HH:mm");
            
            String time = String.format("%s - %s", startTime, endTime);
            
            this.timeView.setText(time);
        }
        
        // onBackPressed closes the dialog in the same way as the system back key.
        this.findViewById(R.id.tv_server_upgrading_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerUpgradingDialogActivity.this.onBackPressed();
            }
        });
    }

}
