/*
 * Shows why and when a published item was deleted. It takes a PublishInfo under the key
 * "delete_show" and writes its status comment and formatted update time into two text views.
 */
package com.sysato.me.ui.activity.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityShowDeletedDetail extends WZActivity {

    private TextView reasonView;
    private TextView timeView;

    private PublishInfo deletedInfo;

    //region 生命周期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_deleted);

        // Saved state is read first and the intent when saved state holds nothing. Without either the
        // screen closes.
        if (savedInstanceState != null) {
            deletedInfo = (PublishInfo) savedInstanceState.getSerializable("delete_show");
        }
        if (deletedInfo == null) {
            deletedInfo = (PublishInfo) getIntent().getSerializableExtra("delete_show");
        }

        if (deletedInfo == null) {
            finish();
            return;
        }

        clearLoadingState();
        showDeletedInfo();
    }

    //endregion

    private void clearLoadingState() {
        findViewById(R.id.btn_show_deleted_reason_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        reasonView = (TextView) findViewById(R.id.tv_show_deleted_reason);
        timeView = (TextView) findViewById(R.id.tv_show_deleted_time);
    }

    private void showDeletedInfo() {
        String reason = deletedInfo.getStatusComment();
        // With an empty status comment, both views keep their layout text, and the time is shown
        // only alongside a reason.
        if (!TextUtils.isEmpty(reason)) {
            String timeText = deletedInfo.getUpdateTime();
            reason = String.format(getString(R.string.activity_deleted_show_reason_format), reason);

            // A non-empty update time is parsed as ISO and reformatted with the pattern from
            // resources. An empty one is set unchanged.
            if (!TextUtils.isEmpty(timeText)) {
                Date time = DateUtils.parseIsoDate(timeText);
                timeText = new SimpleDateFormat(getString(R.string.activity_deleted_show_time_format)).format(time).toString().trim();
            }

            reasonView.setText(reason);
            timeView.setText(timeText);
        }
    }
}
