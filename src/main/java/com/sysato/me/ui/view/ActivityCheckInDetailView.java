/*
 * Shows one activity check-in: its title, how many people have checked in, how many who signed up
 * have not, and either the check-in code or a check-in button. A host calls bindData with the
 * publish and the check-in, which stores them and sets every text and visibility. The two click
 * listeners set up at inflation later pass that same stored pair to whatever DetailClickListener
 * was registered through setDetailClickListener. The code is shown only to the author while
 * check-in is open, and the button only to other users who have not checked in yet.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;

public class ActivityCheckInDetailView extends LinearLayout {
    
    /**
     * The last pair passed to bindData. The click handlers forward these, so a tap before bindData
     * passes nulls to the listener.
     */
    private PublishInfo publishInfo;
    private WZActivityCheckIn checkIn;
    
    private TextView titleView;
    
    private TextView checkedInCountView;
    private TextView uncheckedInCountView;
    private TextView checkInCodeView;
    private TextView checkInButton;
    
    private DetailClickListener detailClickListener;
    
    public ActivityCheckInDetailView(Context context) {
        this(context, null);
    }
    
    public ActivityCheckInDetailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ActivityCheckInDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initViews();
    }
    
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_activity_check_in_detail, this);
        
        titleView = (TextView) findViewById(R.id.activity_check_in_title);
        
        checkedInCountView = (TextView) findViewById(R.id.activity_checked_in_count);
        uncheckedInCountView = (TextView) findViewById(R.id.activity_unchecked_in_count);
        checkInCodeView = (TextView) findViewById(R.id.activity_check_in_code);
        checkInCodeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is looked up at tap time, so it can be registered before or after
                // bindData.
                if (detailClickListener != null) {
                    detailClickListener.onCodeClick(ActivityCheckInDetailView.this, publishInfo, checkIn);
                }
            }
        });
        
        checkInButton = (TextView) findViewById(R.id.activity_check_in_btn);
        checkInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (detailClickListener != null) {
                    detailClickListener.onCheckInClick(ActivityCheckInDetailView.this, publishInfo, checkIn);
                }
            }
        });
    }
    
    public void setDetailClickListener(DetailClickListener listener) {
        this.detailClickListener = listener;
    }
    
    /**
     * Stores the pair, then works out every displayed value from it. If either argument is null,
     * both counts stay 0, the title falls back to the default string, and both the code and the
     * button are hidden.
     */
    public void bindData(PublishInfo publishInfo, WZActivityCheckIn checkIn) {
        this.publishInfo = publishInfo;
        this.checkIn = checkIn;
        
        String title = null;
        int checkedInCount = 0;
        int uncheckedInCount = 0;
        boolean checkInState = false;
        
        if (publishInfo != null && checkIn != null) {
            // The check-in's own open flag is the starting point; the steps below can only switch
            // it off, never on.
            checkedInCount = checkIn.getSignedCount();
            title = checkIn.getReason();
            checkInState = checkIn.getStatus();
            
            // 计算未签到
            ActivityInfo activityInfo = publishInfo.getActivityInfo();
            if (activityInfo != null) {
                // Example: 30 sign-ups recorded for this check-in id with 12 signed in gives 18.
                // If 35 have signed in, the difference of -5 is clamped to 0 on the next line.
                uncheckedInCount = PublishManager.getInstance().getSignupTotal(checkIn.getId()) - checkedInCount;
                uncheckedInCount = (uncheckedInCount < 0 ) ? 0 : uncheckedInCount;
                
                // An ended activity counts as closed even while the check-in itself is still
                // marked open.
                if (checkInState && activityInfo.isEnded()) {
                    checkInState = false;
                }
            }
            
            // 显示签到码或签到按钮
            UserInfo author = publishInfo.getAuthor();
            
            // Without an author there is no way to tell whether the viewer owns the check-in, so
            // it is treated as closed. This also ensures the author's id is read only when the
            // author is non-null.
            if (author == null) {
                checkInState = false;
            }
            
            // There are three cases: when closed, both controls are hidden; when the current
            // user's id equals the author's, the code is shown; anyone else sees the button.
            if (!checkInState) {
                checkInCodeView.setVisibility(View.INVISIBLE);
                checkInButton.setVisibility(View.INVISIBLE);
            } else if (author.getUserId() == AccountManager.getInstance().getCurrentUser().getUserId()) {
                checkInCodeView.setVisibility(View.VISIBLE);
                checkInCodeView.setText(checkIn.getCode());
                checkInButton.setVisibility(View.INVISIBLE);
            } else {
                checkInCodeView.setVisibility(View.INVISIBLE);
                // The button stays hidden for a user whose check-in flag is already set.
                checkInButton.setVisibility(this.checkIn.getIsCheckedIn() ? View.INVISIBLE : View.VISIBLE);
            }
        } else {
            checkInCodeView.setVisibility(View.INVISIBLE);
            checkInButton.setVisibility(View.INVISIBLE);
        }
        
        // An empty or null reason falls back to the generic check-in menu label.
        title = TextUtils.isEmpty(title) ? getResources().getString(R.string.publish_detail_menu_activity_check_in) : title;
        
        titleView.setText(title);
        // Each count is filled into its resource text with String.format, so the two resource
        // strings must hold an integer placeholder.
        checkedInCountView.setText(String.format(getResources().getString(R.string.activity_check_in_count), checkedInCount));
        uncheckedInCountView.setText(String.format(getResources().getString(R.string.activity_uncheck_in_count), uncheckedInCount));
    }
    
    /**
     * Callbacks for taps on the code and on the button. Each receives this view and the pair last
     * bound.
     */
    public interface DetailClickListener {
        
        public void onCodeClick(View view, PublishInfo publishInfo, WZActivityCheckIn checkIn);
        
        public void onCheckInClick(View view, PublishInfo publishInfo, WZActivityCheckIn checkIn);
        
    }

}
