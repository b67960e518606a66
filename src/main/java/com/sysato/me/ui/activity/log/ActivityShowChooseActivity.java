/*
 * Offers the choice of what to create for a published activity: the log and vote buttons start
 * their creation screens through implicit intent actions, and the notice button starts the notice
 * screen. Each one passes the activity along under "activity_info" and then closes this screen.
 * The PublishInfo comes from the launching intent, or else from the copy that onSaveInstanceState
 * stores, and the screen finishes at once if neither has one. The notice button is visible only to
 * the activity's author.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.analytics.EventTracker;
import com.sysato.me.analytics.EventTracker.FunctionType;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.base.WZActivity;

public class ActivityShowChooseActivity extends WZActivity implements OnClickListener {
	private ImageButton closeButton;
	private Button logButton;
	private Button voteButton;
	private Button noticeButton;
	
	private PublishInfo activityInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_choose);
		
		PublishInfo info = (PublishInfo) getIntent().getSerializableExtra("activity_info");
		PublishInfo savedStateInfo = null;
		if (savedInstanceState != null) {
			savedStateInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
		}
		// The launching intent wins over saved state; saved state is only used when the intent
		// carries no "activity_info".
		if (info != null) {
			activityInfo = info;
		} else if (savedStateInfo != null) {
			activityInfo = savedStateInfo;
		}
		if (activityInfo == null) {
			finish();
			return;
		}
		
		initViews();
		clearLoadingState();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("activity_info", activityInfo);
	}
	
	private void clearLoadingState() {
		// Non-authors never see the notice option.
		if (!isCurrentUserAuthor()) {
			noticeButton.setVisibility(View.GONE);
		} else {
			noticeButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void initViews() {
		closeButton = (ImageButton) findViewById(R.id.activityshow_choose_close_image_button);
		closeButton.setOnClickListener(this);
		
		logButton = (Button) findViewById(R.id.activityshow_choose_log_button);
		logButton.setOnClickListener(this);
		
		voteButton = (Button) findViewById(R.id.activityshow_choose_vote_button);
		voteButton.setOnClickListener(this);
		
		noticeButton = (Button) findViewById(R.id.activityshow_choose_notice_button);
		noticeButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.activityshow_choose_close_image_button:
			finish();
			break;
			
		case R.id.activityshow_choose_log_button: {
			// Log and vote creation are tracked under the same function type.
			EventTracker.trackFunctionUse(ActivityShowChooseActivity.this, FunctionType.CREATE_ACTIVITY_SHOW);
			Intent intent = new Intent("com.sysato.me.ui.activity.PUBLISHCREATE_INTRACIRCLE_MARKET");
			intent.putExtra("activity_info", activityInfo);
			startActivity(intent);
			finish();
		}
			break;
			
		case R.id.activityshow_choose_vote_button: {
			EventTracker.trackFunctionUse(ActivityShowChooseActivity.this, FunctionType.CREATE_ACTIVITY_SHOW);
			Intent intent = new Intent("com.sysato.me.ui.activity.VOTECREATE_INTRACIRCLE_MARKET");
			intent.putExtra("activity_info", activityInfo);
			startActivity(intent);
			finish();
		}
			break;
			
		case R.id.activityshow_choose_notice_button: {
			EventTracker.trackFunctionUse(ActivityShowChooseActivity.this, FunctionType.CREATE_ACTIVITY_NOTICE);
			Intent intent = new Intent("com.sysato.me.ui.activity.NOTICE_CREATE_INTRACIRCLE_MARKET");
			intent.putExtra("activity_info", activityInfo);
			
			Bundle bundle = getIntent().getExtras();
			// Every extra of the launching intent is forwarded too; putExtras runs after putExtra,
			// so a same-named key from the launching intent replaces the value set above.
			intent.putExtras(bundle);
			
			startActivity(intent);
			finish();
		}
			break;
		}
	}
	
	/**
	 * True only when the signed-in user's id equals the author's id; false when activityInfo is
	 * null.
	 */
	private boolean isCurrentUserAuthor() {
		boolean isAuthor = false;
		if (activityInfo != null) {
			if (AccountManager.getInstance().getCurrentUser().getUserId() == activityInfo.getAuthor().getUserId()) {
				isAuthor = true;
			}
		}
		return isAuthor;
	}
}
