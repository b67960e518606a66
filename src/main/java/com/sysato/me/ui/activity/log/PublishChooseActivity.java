/*
 * Chooser screen with three creation options and a close button. Each option records its
 * FunctionType with EventTracker, starts the matching creation screen and then finishes itself, so
 * the chooser never stays on the back stack. The activity option targets ActivityCreateActivity by
 * class, while the blog and vote options use implicit action strings.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.EventTracker;
import com.sysato.me.analytics.EventTracker.FunctionType;
import com.sysato.me.ui.base.WZActivity;

/**
 * 首页“+”按钮打开的发布选择：发起活动、发表日志或发起投票。
 * 每个选项打开对应的创建界面后即关闭本界面，返回时不再经过这里。
 */
public class PublishChooseActivity extends WZActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_choose);

		findViewById(R.id.publish_choose_activity_btn).setOnClickListener(this);
		findViewById(R.id.publish_choose_show_btn).setOnClickListener(this);
		findViewById(R.id.publish_choose_vote_btn).setOnClickListener(this);
		findViewById(R.id.publish_choose_close_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.publish_choose_activity_btn:
			EventTracker.trackFunctionUse(this, FunctionType.CREATE_ACTIVITY);
			startActivity(new Intent(this, ActivityCreateActivity.class));
			finish();
			break;

		case R.id.publish_choose_show_btn:
			EventTracker.trackFunctionUse(this, FunctionType.CREATE_BLOG);
			// Implicit intent: the target is whichever activity declares this action.
			startActivity(new Intent("com.sysato.me.ui.activity.PUBLISHCREATE_INTRACIRCLE_MARKET"));
			finish();
			break;

		case R.id.publish_choose_vote_btn:
			EventTracker.trackFunctionUse(this, FunctionType.CREATE_VOTE);
			startActivity(new Intent("com.sysato.me.ui.activity.VOTECREATE_INTRACIRCLE_MARKET"));
			finish();
			break;

		// Close only finishes; nothing is tracked for it.
		case R.id.publish_choose_close_btn:
			finish();
			break;
		}
	}
}
