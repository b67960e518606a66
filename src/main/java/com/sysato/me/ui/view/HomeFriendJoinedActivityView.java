/*
 * Lays out friends' joined activities as a two-column grid of FriendJoinedActivityView cards, with
 * a More button that opens the full list. The constructor works out one card size from the screen
 * width and prepares LayoutParams for the left and right columns. setActivityList rebuilds the
 * grid by starting a new horizontal row at every even index and putting each odd-index item into
 * the row made just before it. Each card opens the detail screen for its own PublishInfo.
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
import com.sysato.me.ui.activity.activity.FriendJoinedActivityListActivity;
import com.sysato.me.ui.activity.log.PublishDetailActivity;
import com.sysato.me.ui.base.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeFriendJoinedActivityView extends LinearLayout {

    /**
     * Space above each row, applied in addRow.
     */
    private int itemTopMargin;

    private LinearLayout container;
    /**
     * The left column has no margin, while the right column's leftMargin makes the gap between the
     * two cards.
     */
    private LinearLayout.LayoutParams leftItemParams;
    private LinearLayout.LayoutParams rightItemParams;
    
    private List<PublishInfo> activities = new ArrayList<PublishInfo>();

    public HomeFriendJoinedActivityView(Context context) {
        this(context, null);
    }

    public HomeFriendJoinedActivityView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeFriendJoinedActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_home_friends_joined_activitys, this);

        View moreBtn = findViewById(R.id.home_friend_joined_more_btn);
        moreBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                EventTracker.trackHomePageClick(getContext(), EventTracker.HomePageClick.HOME_PAGE_CLICK_FRIEND_ACTIVTY_MORE);
                
                Intent intent = new Intent(getContext(), FriendJoinedActivityListActivity.class);
                getContext().startActivity(intent);
            }
        });

        container = (LinearLayout) findViewById(R.id.home_friend_joined_activity_container);

        int screenWidth = DisplayUtils.getScreenWidth(context);
        int margin = this.getResources().getDimensionPixelSize(R.dimen.list_item_left_right_padding);
        itemTopMargin = getResources().getDimensionPixelSize(R.dimen.list_item_top_bottom_padding);
        // Three margins are taken from the screen width and the rest is split between the two
        // cards, with the height at 16:9. For example, a 1080 px screen with a 30 px margin gives
        // (1080 - 90) / 2 = 495 px wide and 495 * 9 / 16 = 278 px tall.
        int itemWidth = (screenWidth - margin * 3) / 2;
        int itemHight = itemWidth * 9 / 16;
        
        rightItemParams = new LinearLayout.LayoutParams(itemWidth, itemHight);
        rightItemParams.leftMargin = margin;
        
        leftItemParams = new LinearLayout.LayoutParams(itemWidth, itemHight);
    }
    
    public void setActivityList(List<PublishInfo> activities) {
        this.activities.clear();
        // Clearing the container first means its children are only rows made below, which the
        // index lookup at getChildAt relies on.
        container.removeAllViews();
        
        if (activities != null && !activities.isEmpty()) {
            this.activities.addAll(activities);
        }
        
        // i counts items, so even i creates a row and odd i reuses row i / 2, the one made for i -
        // 1. With five items, rows are made for 0, 2 and 4, item 3 goes into row 1, and the last
        // row holds only a left card.
        int i = 0;
        for ( PublishInfo activity : this.activities ) {
            LinearLayout row = null;
            if ( i % 2 == 0 ) {
                row = addRow();
            } else {
                row = (LinearLayout) container.getChildAt(i / 2);
            }
            
            addItem(row, activity, i++);
        }
    }

    private LinearLayout addRow() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Rows wrap their content, so each row is as tall as its cards, spaced by the top margin.
        params.topMargin = itemTopMargin;

        LinearLayout row = new LinearLayout(getContext());
        container.addView(row, params);
        
        return row;
    }

    private void addItem(LinearLayout row, final PublishInfo info, int itemIndex) {
        FriendJoinedActivityView item = new FriendJoinedActivityView(getContext());
        item.setActivityInfo(info);
        item.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                EventTracker.trackHomePageClick(getContext(), EventTracker.HomePageClick.HOME_PAGE_CLICK_FRIEND_ACTIVTY);
                
                Intent intent = new Intent(getContext(), PublishDetailActivity.class);
                intent.putExtra("publish_info", info);
                getContext().startActivity(intent);
            }
        });
        
        // Odd indexes are the right column and take the params with the left gap.
        if ( itemIndex % 2 != 0 ) {
            row.addView(item, rightItemParams);
        } else {
            row.addView(item, leftItemParams);
        }
    }
}
