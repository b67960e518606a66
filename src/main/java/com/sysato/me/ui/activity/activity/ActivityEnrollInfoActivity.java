/*
 * Shows the enrollment details of one activity member. ActivityMemberInfo is read from saved state
 * or the launching intent, and the screen finishes without it. Otherwise the screen builds a
 * single card from its enrollInfos and adds it to the container. The nav-bar back button and the
 * system back key both go through onBackPressed.
 */
package com.sysato.me.ui.activity.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityEnrollInfoCardView;

import java.util.ArrayList;
import java.util.List;

public class ActivityEnrollInfoActivity extends WZActivity implements View.OnClickListener {

	private ActivityMemberInfo memberInfo;

	private List<ActivityEnrollInfoCardView> cardViews;

	// 报名信息容器
	private LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_enroll_info);

		if (null != savedInstanceState) {
			memberInfo = (ActivityMemberInfo) savedInstanceState.getSerializable("member_info");
		} else {
			memberInfo = (ActivityMemberInfo) getIntent().getSerializableExtra("member_info");
		}

		// Without member info there is nothing to show, so the views are never set up.
		if (null == memberInfo) {
			finish();
		} else {
			initViews();
			addEnrollInfoCards();
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("member_info", memberInfo);
	}

	private void initViews() {
		findViewById(R.id.enroll_info_activity_nav_bar_back_btn).setOnClickListener(this);
		container = (LinearLayout) findViewById(R.id.enroll_info_info_containter);
	}

	/**
	 * Exactly one card is created. cardViews is rebuilt on each onCreate, so a recreated activity
	 * starts with a fresh list holding that one card.
	 */
	private void addEnrollInfoCards() {
		cardViews = new ArrayList<ActivityEnrollInfoCardView>();
		ActivityEnrollInfoCardView cardView = new ActivityEnrollInfoCardView(this);
		cardView.setEnrollInfos(memberInfo.enrollInfos);
		cardViews.add(cardView);

		container.addView(cardView);
	}

	/**
	 * Only delegates to the default behaviour. The nav-bar button calls it so both ways out act
	 * the same.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.enroll_info_activity_nav_bar_back_btn:
				onBackPressed();
				break;
		}

	}

}
