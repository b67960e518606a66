/*
 * Screen for a newly logged-in user with two choices: one button just closes it, and the other
 * opens FriendSearchActivity and then closes it.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.friend.FriendSearchActivity;
import com.sysato.me.ui.base.WZActivity;

public class NewCommerLoggedActivity extends WZActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_new_comer_logged);
		clearLoadingState();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_new_commer_enter_home_btn:
				// 进入首页
				finish();
			break;
			
			case R.id.tv_new_commer_find_friend_btn:
				// 查找朋友
				Intent intent = new Intent(this, FriendSearchActivity.class);
				this.startActivity(intent);
				// Because this screen is finished, going back from the search screen does not
				// return here.
				finish();
			break;
		}
	}

	/**
	 * Connects both buttons to onClick and fills the find-friend label from an HTML string
	 * resource; the single-argument Html.fromHtml call is deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	private void clearLoadingState() {

		findViewById(R.id.tv_new_commer_enter_home_btn).setOnClickListener(this);

		TextView alertView = (TextView) findViewById(R.id.tv_new_commer_find_friend_btn);

		alertView.setOnClickListener(this);

		alertView.setText(Html.fromHtml(getString(R.string.alert_info_new_commer_find_friend)));
	}

}
