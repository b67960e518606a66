/*
 * Lets the signed-in user edit avatar, nickname, gender, region and signature, prefilled from
 * AccountManager's current user, and submits the edits as a new UserInfo. The avatar and region
 * come back from picker screens through onActivityResult under request codes 1 and 2. They are
 * held in newAvatarPath and location until save runs. The result arrives later on handler, which
 * onCreate registers with AccountManager and onDestroy removes: 700008 closes the screen and
 * 700009 shows an error toast. The loading dialog opened by save is dismissed only by one of those
 * two messages.
 */
package com.sysato.me.ui.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnevo.image.circle.CircleImageView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.locate.CityInfo;
import com.sysato.me.locate.DistrictTag;
import com.sysato.me.model.vo.SexType;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

/**
 * 编辑个人资料：头像、昵称、性别、地区和个人签名，经 AccountManager.updateUserInfo 保存（700008/700009）。
 */
public class UpdateUserProfileActivity extends WZActivity implements View.OnClickListener {

	private AccountManager accountManager;

	private CircleImageView avatarView;
	private EditText nickNameInput;
	private RadioGroup genderGroup;
	private EditText descriptionInput;
	private TextView regionText;

	/**
	 * Local file path of a newly picked avatar. It stays null if the user never picks one and is
	 * passed unchanged to updateUserInfo.
	 */
	private String newAvatarPath;
	/**
	 * Region name shown in regionText. It starts as the stored location and is replaced only by a
	 * city picked under request 2, so save sends the old value when nothing was picked.
	 */
	private String location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.getInstance();
		// Registered before any request can be made, so no reply from updateUserInfo arrives
		// unheard. onDestroy removes it again.
		accountManager.addListener(handler);

		setContentView(R.layout.activity_update_user_profile);

		findViewById(R.id.update_profile_back_btn).setOnClickListener(this);
		findViewById(R.id.update_profile_save_btn).setOnClickListener(this);
		avatarView = (CircleImageView) findViewById(R.id.update_profile_avatar);
		avatarView.setOnClickListener(this);
		nickNameInput = (EditText) findViewById(R.id.update_profile_nickname_input);
		genderGroup = (RadioGroup) findViewById(R.id.update_profile_gender_group);
		descriptionInput = (EditText) findViewById(R.id.update_profile_description_input);
		regionText = (TextView) findViewById(R.id.update_profile_region);
		findViewById(R.id.update_profile_region_row).setOnClickListener(this);

		UserInfo user = accountManager.getCurrentUser();
		location = user.getLocation();
		// An empty or null stored location shows a placeholder text, but the location field itself
		// keeps that empty value.
		regionText.setText(TextUtils.isEmpty(location) ? getString(R.string.location_info_no_data) : location);
		ImageLoader.getInstance().displayImage(user.getThumbnailUrl(), avatarView,
				ImageLoaderConfig.userAvatarOptions);
		nickNameInput.setText(user.getNickName());
		descriptionInput.setText(user.getDescription());
		// Only MALE and FEMALE select their own buttons. Every other gender value selects the
		// secret button, which save maps back to SECRET.
		switch (SexType.valueOf(user.getGender())) {
		case MALE:
			genderGroup.check(R.id.update_profile_gender_male);
			break;
		case FEMALE:
			genderGroup.check(R.id.update_profile_gender_female);
			break;
		default:
			genderGroup.check(R.id.update_profile_gender_secret);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		accountManager.removeListener(handler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_profile_back_btn:
			finish();
			break;
		case R.id.update_profile_avatar:
			Intent intent = new Intent(this, PhotoPickerActivity.class);
			// Request code 1 is matched in onActivityResult, which reads the picked file from the
			// photo_path extra.
			intent.putExtra("pick_action", 1);
			startActivityForResult(intent, 1);
			break;
		case R.id.update_profile_region_row:
			// 地区从各省级区划（RegionTable 的 "000000"）选起
			Intent select = new Intent("com.sysato.me.ui.activity.SELECT_CITY_INTRACIRCLE_MARKET");
			select.putExtra("province_info", new DistrictTag("000000", getString(R.string.update_profile_region)));
			startActivityForResult(select, 2);
			break;
		case R.id.update_profile_save_btn:
			save();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On cancel or missing data, both results are ignored and the previous avatar and region
		// stay as they were.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			String path = data.getStringExtra("photo_path");
			if (!TextUtils.isEmpty(path)) {
				newAvatarPath = path;
				ImageLoader.getInstance().displayImage("file://" + path, avatarView,
						ImageLoaderConfig.userAvatarOptions);
			}
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK && data != null) {
			// Only the city name is kept from the returned CityInfo.
			location = ((CityInfo) data.getSerializableExtra("city_info")).getName();
			regionText.setText(location);
		}
	}

	private void save() {
		String nickName = nickNameInput.getText().toString().trim();
		// The nickname is trimmed first, so input made only of spaces counts as empty and nothing
		// is sent.
		if (TextUtils.isEmpty(nickName)) {
			ToastUtils.showToast(R.string.update_profile_nickname_empty);
			return;
		}

		// The new UserInfo carries only the current user's id plus the edited fields; it is not a
		// copy of the current user.
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(accountManager.getCurrentUser().getUserIdObj());
		userInfo.setNickName(nickName);
		userInfo.setDescription(descriptionInput.getText().toString().trim());
		userInfo.setLocation(location);
		int checked = genderGroup.getCheckedRadioButtonId();
		if (checked == R.id.update_profile_gender_male) {
			userInfo.setGender(SexType.MALE.value());
		} else if (checked == R.id.update_profile_gender_female) {
			userInfo.setGender(SexType.FEMALE.value());
		} else {
			userInfo.setGender(SexType.SECRET.value());
		}

		hideKeyboard();
		// The loading dialog stays up until handler receives 700008 or 700009.
		showLoading();
		accountManager.updateUserInfo(userInfo, newAvatarPath);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 700008:
				dismissLoading();
				ToastUtils.showToast(R.string.update_profile_success);
				// Finishing on success ends the screen, and onDestroy then unregisters the
				// handler.
				finish();
				break;
			case 700009:
				dismissLoading();
				// The error code travels in msg.obj. Anything other than an Integer is passed as
				// -1, and update_profile_failed is given to getErrorMessage.
				int code = msg.obj instanceof Integer ? (Integer) msg.obj : -1;
				ToastUtils.showToast(new AccountErrorInfo(code, UpdateUserProfileActivity.this)
						.getErrorMessage(R.string.update_profile_failed));
				break;
			default:
				break;
			}
		}
	};
}
