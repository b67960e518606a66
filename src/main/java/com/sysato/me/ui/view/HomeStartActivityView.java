/*
 * Home-page section that wraps a StartActivityView found in the inflated layout, plus a More
 * button that logs a home-page click event and then opens the list of started activities.
 * setActivityInfo hands the item straight to the inner view and does no formatting of its own, so
 * changes to how an activity is shown belong in StartActivityView. The view has to be created
 * through a constructor chain that inflates the layout before the inner view is looked up.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.EventTracker;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.activity.activity.StartActivityListActivity;

public class HomeStartActivityView extends LinearLayout {
    
    private StartActivityView activityView;
    
    public HomeStartActivityView(Context context) {
        this(context, null);
    }
    
    public HomeStartActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeStartActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_home_start_activity_view, this);
        
        View moreBtn = findViewById(R.id.home_start_activity_more_btn);
        moreBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The click is logged before navigation, so it is recorded even though the new
                // screen takes over.
                EventTracker.trackHomePageClick(getContext(), EventTracker.HomePageClick.HOME_PAGE_CLICK_START_ACTIVTY_MORE);
                
                Intent intent = new Intent(getContext(), StartActivityListActivity.class);
                getContext().startActivity(intent);
            }
        });
        
        // Must follow the inflate call, and setActivityInfo relies on this lookup, so this layout
        // must contain the home_start_activity_item view.
        activityView = (StartActivityView) findViewById(R.id.home_start_activity_item);
    }
    
    public void setActivityInfo(PublishInfo info) {
        activityView.setActivityInfo(info);
    }
}
