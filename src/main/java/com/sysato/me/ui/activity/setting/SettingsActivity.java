/*
 * Hosts the account settings menu: each row opens a settings screen, and the avatar and icons
 * mirror the current user's state. onCreate registers a handler with the shared AccountManager and
 * wires the views. onResume re-reads the current user each time the screen comes back to the
 * front, so changes made on the sub-screens show up. Logout is asynchronous: the request goes to
 * AccountManager, and only message 700003 on the handler clears the stored login type and opens
 * the login screen.
 */
package com.sysato.me.ui.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.readystatesoftware.viewbadger.BadgeView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.activity.wallet.PaymentPasswordActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.WzAlertDialog.AlertButtonListener;
import com.sysato.me.ui.view.WzAlertDialog.WzAlertDialogBuilder;
import com.sysato.me.util.AppUtils;

public class SettingsActivity extends WZActivity implements View.OnClickListener {

	/**
	 * Shared across instances; avatars are loaded with the user-avatar display options from
	 * ImageLoaderConfig.
	 */
	private static ImageLoader imageLoader = ImageLoader.getInstance();
	private static DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;

	private CircleImageView avatarView;
	private BadgeView newVersionBadge;
	private ImageView passwordAlertIcon;
	private ImageView bindAlertIcon;
	private ImageView phoneBindIcon;
	private ImageView wechatBindIcon;
	private ImageView qqBindIcon;
	private ImageView weiboBindIcon;

	private AccountManager userManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.userManager = AccountManager.getInstance();
		// Registered before any logout can be requested, so the completion message has a listener;
		// it is removed in onDestroy.
		this.userManager.addListener(handler);

		setContentView(R.layout.activity_settings);
		clearLoadingState();

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UserInfo currentUser = userManager.getCurrentUser();
		// Cancels any avatar load still pending for this view before starting a new one, so only
		// the latest request fills the view.
		imageLoader.cancelDisplayTask(this.avatarView);
		imageLoader.displayImage(currentUser.getThumbnailUrl(), this.avatarView,
				displayOptions);
		// Each alert icon shows only while its task is still open: no password set up yet, or no
		// phone bound. The four bind icons use the selected state to mark linked accounts.
		passwordAlertIcon.setVisibility(currentUser.isPasswordInit() ? View.GONE : View.VISIBLE);
		bindAlertIcon.setVisibility(currentUser.isPhoneBinded() ? View.GONE : View.VISIBLE);
		phoneBindIcon.setSelected(currentUser.isPhoneBinded());
		wechatBindIcon.setSelected(currentUser.isWeChatBinded());
		qqBindIcon.setSelected(currentUser.isQQBinded());
		weiboBindIcon.setSelected(currentUser.isWeiboBinded());
		
		// Checked on every resume, so a version saved to preferences while the screen was away
		// appears once the user returns.
		if(hasNewVersion()) {
			newVersionBadge.show();
		} else {
			newVersionBadge.hide();
		}
	}

	@Override
	protected void onDestroy() {
		userManager.removeListener(handler);
		super.onDestroy();
	}

	// 初始化界面
	private void clearLoadingState() {
		
		Button backButton = (Button) findViewById(R.id.settings_back_btn);
		backButton.setOnClickListener(this);

		Button logoutButton = (Button) findViewById(R.id.setting_logout_btn);
		logoutButton.setOnClickListener(this);
		
		RelativeLayout userProfileLayout = (RelativeLayout) findViewById(R.id.settings_user_profile_settings_layout);
		userProfileLayout.setOnClickListener(this);
		avatarView = (CircleImageView) findViewById(R.id.settings_user_profile_settings_icon);
		
		LinearLayout changePasswordLayout = (LinearLayout) findViewById(R.id.settings_change_password_layout);
		changePasswordLayout.setOnClickListener(this);
		passwordAlertIcon = (ImageView)findViewById(R.id.settings_change_password_alert_icon);
		
		LinearLayout paymentPasswordLayout = (LinearLayout) findViewById(R.id.settings_payment_password_layout);
		paymentPasswordLayout.setOnClickListener(this);
		
		LinearLayout bindAccountLayout = (LinearLayout) findViewById(R.id.settings_bind_account_layout);
		bindAccountLayout.setOnClickListener(this);
		bindAlertIcon = (ImageView)findViewById(R.id.settings_bind_account_alert_icon);
		phoneBindIcon = (ImageView)findViewById(R.id.settings_bind_account_phone_icon);
		wechatBindIcon = (ImageView)findViewById(R.id.settings_bind_account_wechat_icon);
		qqBindIcon = (ImageView)findViewById(R.id.settings_bind_account_qq_icon);
		weiboBindIcon= (ImageView)findViewById(R.id.settings_bind_account_weibo_icon);
		
		RelativeLayout notificationLayout = (RelativeLayout) findViewById(R.id.settings_notification_setting_layout);
		notificationLayout.setOnClickListener(this);
		
		RelativeLayout baseSettingLayout = (RelativeLayout) findViewById(R.id.settings_base_setting_layout);
		baseSettingLayout.setOnClickListener(this);
		
		RelativeLayout aboutLayout = (RelativeLayout) findViewById(R.id.settings_about_layout);
		aboutLayout.setOnClickListener(this);

		RelativeLayout newVersionLayout = (RelativeLayout) findViewById(R.id.setting_new_version_layout);
		// The badge is attached to the new-version row, and onResume shows or hides it.
		this.newVersionBadge = new BadgeView(this, newVersionLayout);
		newVersionBadge.setText("New");
		newVersionBadge.setTextSize(10);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings_back_btn:
			finish();
			break;
		case R.id.settings_user_profile_settings_layout:
			Intent userProfileIntent = new Intent(this, UpdateUserProfileActivity.class);
			startActivity(userProfileIntent);
			break;
		case R.id.settings_change_password_layout:
			// Changing the password needs a bound phone; without one, the user is sent to bind a
			// phone first.
			if(this.userManager.getCurrentUser().isPhoneBinded()) {
				Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
				startActivity(changePasswordIntent);
			} else {
				Intent bindPhoneIntent = new Intent(this, BindPhoneActivity.class);
				startActivity(bindPhoneIntent);
			}
			break;
		case R.id.settings_payment_password_layout:
			Intent paymentPasswordIntent = new Intent(this, PaymentPasswordActivity.class);
			startActivity(paymentPasswordIntent);
			break;
		case R.id.settings_bind_account_layout:
			Intent bindAccountIntent = new Intent(this, BindAccountActivity.class);
			startActivity(bindAccountIntent);
			break;
		case R.id.settings_notification_setting_layout:
			Intent notificationSettingsIntent = new Intent(this, NotificationSettingsActivity.class);
			startActivity(notificationSettingsIntent);
			break;
		case R.id.settings_base_setting_layout:
			Intent baseSettingsIntent = new Intent(this, BaseSettingsActivity.class);
			startActivity(baseSettingsIntent);
			break;
		case R.id.settings_about_layout:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			break;
		case R.id.setting_logout_btn:
			showLogoutDialog();
			break;
		default:
			break;
		}

	}

	private void showLogoutDialog() {
		// A user who never set a password gets a warning before logging out. The left button
		// routes to password setup or phone binding, and the right button logs out anyway.
		if(!userManager.getCurrentUser().isPasswordInit()) {
			new WzAlertDialogBuilder(this)
			.setMessage(this.getString(R.string.setting_logout_changer_password))
			.setTitleHidden(true)
			.setCancelable(true)
			.setLeftButtonRes(R.string.setting_logout_goto_setting, new AlertButtonListener() {
				
				@Override
				public void onClick(Dialog dialog, View v) {
					dialog.dismiss();
					if (userManager.getCurrentUser().isPhoneBinded()) {
						Intent i = new Intent(SettingsActivity.this, ChangePasswordActivity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(SettingsActivity.this, BindPhoneActivity.class);
						startActivity(i);
					}

				}
			})
			.setRightButtonRes(R.string.setting_logout_no_setting, new AlertButtonListener() {
				
				@Override
				public void onClick(Dialog dialog, View v) {
					dialog.dismiss();
					// Same path as the direct logout below: show the loading state and let
					// AccountManager finish the logout asynchronously.
					showLoading();
					userManager.logout();
					
				}
			}).show();
		} else {
			showLoading();
			userManager.logout();
		}
	}

	private void logout() {
		// Called from the handler after logout completes; it restarts the application's tasks and
		// opens the login screen.
		WooApplication.getInstance().startTasks();
		startActivity(new Intent(this, LoginActivity.class));

	}
	
	private boolean hasNewVersion() {
		String currentVersion = AppUtils.getVersionName(getApplicationContext());
		// The newer version name is stored under "woozai_version"; a missing or empty value means
		// no update is known.
		String newVersion = PreferenceStore.getStringWithDefault("woozai_version", null);
		// Compares version names as strings, ignoring case. For example, current "1.2.0" against
		// stored "1.3.0" first differs at '2' vs '3', so the result is negative and a newer
		// version is reported; equal names give zero and report none.
		if(!TextUtils.isEmpty(newVersion) && currentVersion.compareToIgnoreCase(newVersion) < 0) {
			return true;
		}
		
		return false;
	}

	private void clearLoginInfo() {
		// Overwrites the saved login type with an empty string rather than removing the key.
		PreferenceStore.putString("login_type_info", "");
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Logout has finished: hide the loading state shown when it was requested, then forget
			// the saved login type before moving to the login screen.
			case 700003:
				dismissLoading();
				clearLoginInfo();
				logout();
				break;

			default:
				break;
			}
		}
		
	};

}
