/*
 * Shows the full details of one published activity: the detail view, the sponsor's avatar and
 * name, the post time relative to now, and an optional phone row. The publish comes from saved
 * state or the launching intent, and the screen finishes without one. Views are wired once in
 * onCreate, while bindData runs on every onResume, so the content is repainted each time the
 * screen returns to the foreground. Taps on the avatar or name open the sponsor's profile. A tap
 * on the phone row hands the number to a VIEW intent.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common.PhotoPreviewHelper;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityDetailView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.DateUtils;

public class ActivityDetailInfoActivity extends WZActivity implements View.OnClickListener {

	private UserAvatarView sponsorAvatar;
	private TextView sponsorName;
	private TextView postTimeText;
	private View phoneRow;

	// 活动的详细信息界面
	private ActivityDetailView detailView;

	private PublishInfo publishInfo;

	private PhotoPreviewHelper imagePreviewer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activity_detail_info_content);

		if (null != savedInstanceState) {
			publishInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
		} else {
			publishInfo = (PublishInfo) getIntent().getSerializableExtra("activity_info");
		}

		// initImagePreviewer must come first, because initViews passes the previewer to the detail
		// view.
		if (null == publishInfo) {
			finish();
		} else {
			initImagePreviewer();
			initViews();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("activity_info", this.publishInfo);
	}

	private void initImagePreviewer() {
		imagePreviewer = new PhotoPreviewHelper(this);
	}

	private void initViews() {

		findViewById(R.id.activity_detail_info_back_btn).setOnClickListener(this);

		detailView = (ActivityDetailView) findViewById(R.id.activity_detail_info_content_view);
		detailView.setImagePreviewer(imagePreviewer);

		sponsorAvatar = (UserAvatarView) findViewById(R.id.iv_activity_detail_sponsor_avatar);
		sponsorAvatar.setOnClickListener(this);
		sponsorName = (TextView) findViewById(R.id.tv_activity_detail_sponsor);
		sponsorName.setOnClickListener(this);
		postTimeText = (TextView) findViewById(R.id.tv_activity_detail_post_time);
		phoneRow = findViewById(R.id.ll_activity_detail_sponsor_phone);
		phoneRow.setOnClickListener(this);

	}

	private void bindData() {
		detailView.setActivity(publishInfo);

		// createTime is parsed as an ISO date and shown relative to the current time, recomputed
		// on each resume.
		postTimeText.setText(DateUtils.formatRelativeTime(DateUtils.parseIsoDate(publishInfo
			.getCreateTime())));

		UserInfo userInfo = publishInfo.getAuthor();
		// With no author, the avatar, name and phone row keep their layout defaults.
		if (null != userInfo) {
			sponsorAvatar.setUserInfo(userInfo);
			sponsorName.setText(userInfo.getNickName());

			if (publishInfo.getActivityInfo() != null
				&& !TextUtils.isEmpty(publishInfo.getActivityInfo().getPhoneNo())) {
				phoneRow.setVisibility(View.VISIBLE);
			} else {
				phoneRow.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Nothing opens when the publish has no author.
	 */
	private void openSponsorInfo() {
		UserInfo user = publishInfo.getAuthor();
		if (null != user) {
			Intent intent = new Intent(this, FriendInfoActivity.class);
			intent.putExtra("user_info", user);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.activity_detail_info_back_btn:
				finish();
				break;
			case R.id.iv_activity_detail_sponsor_avatar:
			case R.id.tv_activity_detail_sponsor:
				openSponsorInfo();
				break;
			case R.id.ll_activity_detail_sponsor_phone:
				// The number is checked again at tap time, so the tap does nothing if there is no
				// activity info or the number is empty.
				if (publishInfo.getActivityInfo() != null
					&& !TextUtils.isEmpty(publishInfo.getActivityInfo().getPhoneNo())) {
					Intent intent = new Intent();
					// Opens a VIEW intent on the app's own custom-scheme URI, with the number in
					// its phone_num query parameter.
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse("intracircle://dialing_phone/?phone_num="
						+ publishInfo.getActivityInfo().getPhoneNo()));
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}

}
