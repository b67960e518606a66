/*
 * Fills one row of a check-in list from a WZActivityCheckIn: its title, its creation time, its
 * checked-in flag, and whether check-in is open or closed. setCheckIn is the only entry point and
 * can be called again to rebind the row. A null check-in shows the default title, an empty time,
 * the not-checked-in text and the closed text.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.util.DateUtils;

public class ActivityCheckInItemView extends RelativeLayout {
    
    TextView titleView;
    TextView createTimeView;
    TextView checkedInView;
    TextView statusView;
    
    public ActivityCheckInItemView(Context context) {
        this(context, null);
    }
    
    public ActivityCheckInItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ActivityCheckInItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initViews();
    }
    
    /**
     * Inflating with this view as the root attaches the layout's children directly, so the four
     * lookups below find them.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_activity_check_in_item_view, this);
        
        titleView = (TextView) findViewById(R.id.activity_check_in_item_title);
        createTimeView = (TextView) findViewById(R.id.activity_check_in_item_create_time);
        checkedInView = (TextView) findViewById(R.id.activity_check_in_item_checked_in);
        statusView = (TextView) findViewById(R.id.activity_check_in_item_status);
    }
    
    public void setCheckIn(WZActivityCheckIn checkIn) {
        String title = null;
        String createTime = null;
        boolean checkedIn = false;
        boolean status = false;
        
        if (checkIn != null) {
            title = checkIn.getReason();
            // The ISO timestamp is parsed by DateUtils and rewritten as year-month-day followed by
            // hour:minute. An empty or missing time leaves createTime null, which clears the text
            // view.
            createTime = TextUtils.isEmpty(checkIn.getCreateTime()) ? null : (String) DateFormat
                    .format("yyyy'-'MM'-'dd kk':'mm", DateUtils.parseIsoDate(checkIn.getCreateTime()));
            checkedIn = checkIn.getIsCheckedIn();
            status = checkIn.getStatus();
        }
        
        // A null or empty reason falls back to the generic check-in label, matching the detail
        // view.
        if (TextUtils.isEmpty(title)) {
            titleView.setText(R.string.publish_detail_menu_activity_check_in);
        } else {
            titleView.setText(title);
        }
        createTimeView.setText(createTime);
        
        if (checkedIn) {
            checkedInView.setText(R.string.activity_check_in_checked_in);
        } else {
            checkedInView.setText(R.string.activity_check_in_unchecked_in);
        }
        
        // The enabled state follows the open flag together with the text, so any enabled or
        // disabled styling on this view marks open versus closed.
        statusView.setEnabled(status);
        
        if (status) {
            statusView.setText(R.string.activity_check_in_opening);
        } else {
            statusView.setText(R.string.activity_check_in_closed);
        }
    }

}
