/*
 * Second step of third-party sign-up: it loads the stored authorization info, requests a phone
 * verification code, checks the entered code and then registers the account. Every request goes
 * through the shared RegisterRequestManager. Results come back as messages to messageHandler,
 * which is attached in onCreate and detached in onDestroy. The calls run in order:
 * requestVerifyCode, then the countdown once the code is sent; submitRegister, then verifyCode and
 * doRegister once the check passes; on registration success the home screen opens. Bind type 0
 * selects one set of profile fields and WechatEvent tracking, and bind type 1 selects another set
 * and QqEvent tracking.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.AnalyticsTracker;
import com.sysato.me.analytics.AnalyticsTracker.QqEvent;
import com.sysato.me.analytics.AnalyticsTracker.WechatEvent;
import com.sysato.me.config.PreferenceUtils;
import com.sysato.me.config.SessionManager;
import com.sysato.me.data.request.RegisterRequestManager;
import com.sysato.me.model.vo.ThridPartyUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.HomeActivity;
import com.sysato.me.ui.activity.common.ErrorMessageFormatter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtil;

public class ThridPartyRegisterActivity extends WZActivity implements View.OnClickListener {

	private Button backButton;
	private EditText phoneEdit;
	private Button getCodeButton;
	private EditText codeEdit;
	private Button finishButton;
	
	private String nickname;
	private String openId;
	private String avatarUrl;
	
	private RegisterRequestManager registerManager;
	private ThridPartyUserInfo thridPartyUserInfo;

	/**
	 * Countdown length in seconds; remainingSeconds is reset to this value each time a code is
	 * sent.
	 */
	private final int countdownSeconds = 60;
	private int remainingSeconds = countdownSeconds;
	private Handler handler = new Handler();
	/**
	 * Runs once a second on the main thread: it shows remainingSeconds, lowers it and posts itself
	 * again, and once the count reaches 0 it restores the button. Starting from 60, the labels 60
	 * down to 1 are shown, and the 61st run resets the button.
	 */
	private Runnable countdownRunnable = new Runnable() {

		@Override
		public void run() {
			if (remainingSeconds <= 0) {
				resetCodeButton();
			} else {
				getCodeButton.setText(
					String.format(getString(R.string.notice_send_code_again),
								remainingSeconds));
				remainingSeconds--;
				handler.postDelayed(countdownRunnable, 1000);
			}
		}
	};
	
	/**
	 * Enables the finish button only while both trimmed fields are non-empty; it is attached to
	 * the code field.
	 */
	private TextWatcher finishWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String code = codeEdit.getText().toString().trim();
			String phone = phoneEdit.getText().toString().trim();
			
			if (code.length() > 0 && phone.length() > 0) {
				finishButton.setEnabled(true);
			} else {
				finishButton.setEnabled(false);
			}
		}
	};
	
	/**
	 * Applies the same finish-button rule as finishWatcher and also enables the code button
	 * whenever the trimmed phone is non-empty, so a phone made only of spaces keeps both buttons
	 * off.
	 */
	private TextWatcher phoneWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			String code = codeEdit.getText().toString().trim();
			String phone = phoneEdit.getText().toString().trim();
			
			if (code.length() > 0 && phone.length() > 0) {
				finishButton.setEnabled(true);
			} else {
				finishButton.setEnabled(false);
			}
			
			if (phone.length() > 0) {
				getCodeButton.setEnabled(true);
			} else {
				getCodeButton.setEnabled(false);
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thrid_party_register);
        registerManager = RegisterRequestManager.getInstance();
        registerManager.addHandler(messageHandler);
        
    	// When the stored info yields null the screen closes before any view is set up, so the
    	// other methods can rely on thridPartyUserInfo being set.
    	ThridPartyUserInfo userInfo = ThridPartyUserInfo
    			.getThridPartyUserInfo(PreferenceUtils.getString("thrid_party_auth_info"));
    	if (userInfo == null) {
    		finish();
    	} else {
			thridPartyUserInfo = userInfo;
			initViews();
			fillUserInfo();
    	}
    }
    
    private void fillUserInfo() {
		// Copies the profile fields for the bind type: 0 reads headimgurl, nickname and openid,
		// and 1 reads profile_image_url, screen_name and uid. Any other type leaves all three
		// null, and doRegister passes them on unchanged.
		switch (thridPartyUserInfo.getBind_type()) {
			case 0:
				avatarUrl = thridPartyUserInfo.getHeadimgurl();
				nickname = thridPartyUserInfo.getNickname();
				openId = thridPartyUserInfo.getOpenid();
				break;
			case 1:
				avatarUrl = thridPartyUserInfo.getProfile_image_url();
				nickname = thridPartyUserInfo.getScreen_name();
				openId = thridPartyUserInfo.getUid();
				break;
			default:
				break;
		}
    }
    
    private void initViews() {
    	backButton = (Button) findViewById(R.id.thrid_party_register_back_btn);
    	
    	// 手机号码
    	phoneEdit = (EditText) findViewById(R.id.thrid_party_register_phone_et);
    	phoneEdit.addTextChangedListener(phoneWatcher);
    	
    	// 获取验证码
    	getCodeButton = (Button) findViewById(R.id.thrid_party_register_get_code_btn);
    	// Both buttons start disabled; the watchers enable them once the fields have text.
    	getCodeButton.setEnabled(false);
    	
    	// 验证码
    	codeEdit = (EditText) findViewById(R.id.thrid_party_register_code_et);
    	codeEdit.addTextChangedListener(finishWatcher);
    	
    	// 完成
    	finishButton = (Button) findViewById(R.id.thrid_party_register_finish_btn);
    	finishButton.setEnabled(false);
    	
    	backButton.setOnClickListener(this);
    	getCodeButton.setOnClickListener(this);
    	finishButton.setOnClickListener(this);
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.thrid_party_register_back_btn:
				hideSoftKeyboard();
				finish();
				break;
			case R.id.thrid_party_register_get_code_btn:
				requestVerifyCode();
				break;
			case R.id.thrid_party_register_finish_btn:
				submitRegister();
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen directly; every other key is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		// Detach before destruction so the shared manager stops delivering results to this
		// activity.
		registerManager.removeHandler(messageHandler);
		super.onDestroy();
	}
	
	/**
	 * Receives request results from RegisterRequestManager by message code. The failure codes
	 * carry an Integer error code in obj, and the registration success carries a UserInfo. When
	 * obj has another type, those cases go no further than dismissing the dialog, or do nothing at
	 * all.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 700016:
					onCodeSent();
					break;
				case 700017:
					if (msg.obj instanceof Integer) {
						onSendCodeFailed((Integer) msg.obj);
					}
					break;
				// A passed code check leads straight into registration.
				case 700018:
					dismissLoadingDialog();
					verifyCode();
					break;
				case 700019:
					if (msg.obj instanceof Integer) {
						dismissLoadingDialog();
						ToastUtil.showText(new ErrorMessageFormatter((Integer) msg.obj, ThridPartyRegisterActivity.this)
								.getMessage(R.string.alert_verify_code_wrong));
					}
					break;
				case 700025:
					dismissLoadingDialog();
					if (msg.obj instanceof UserInfo) {
						onRegisterSuccess((UserInfo)msg.obj);
					}
					break;
				case 700026:
					dismissLoadingDialog();
					if (msg.obj instanceof Integer) {
						onRegisterFailed((Integer)msg.obj);
					}
					break;
				default:
					break;
			}
		}
	};
	
	private void onCodeSent() {
		dismissLoadingDialog();
		ToastUtil.show(R.string.alert_code_already_send);
		// Restart the countdown from its full length, then empty the code field and focus it with
		// the keyboard shown, ready for the new code.
		remainingSeconds = countdownSeconds;
		handler.post(countdownRunnable);
		codeEdit.setText("");
		codeEdit.clearFocus();
		codeEdit.requestFocus();
		showSoftKeyboard();
	}
	
	private void onSendCodeFailed(int errorCode) {
		dismissLoadingDialog();
		ToastUtil.showText(new ErrorMessageFormatter(errorCode, ThridPartyRegisterActivity.this)
				.getMessage(R.string.alert_code_send_failed));
		// Re-enable the button that requestVerifyCode disabled, so the user can retry at once.
		getCodeButton.setEnabled(true);
	}

	private void resetCodeButton() {
		// Drops any queued countdown run so no later run overwrites the restored label.
		handler.removeCallbacks(countdownRunnable);
		getCodeButton.setText(R.string.retrieve_code);
		getCodeButton.setEnabled(true);
	}
	
	private void submitRegister() {
		
		String phone = phoneEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		
		// Only the code is checked here; the phone is sent as typed, since the finish button is
		// enabled only while both fields have text.
		if (!TextUtils.isEmpty(code)) {
			showLoadingDialog();
			// The check result arrives in messageHandler, which continues with verifyCode.
			registerManager.checkVerifyCode(phone, code, 2);
		} else {
			ToastUtil.show(R.string.alert_verify_code_wrong);
		}
		
	}
	
	private void requestVerifyCode() {
		String mobilePhone = phoneEdit.getText().toString().trim();
		// An invalid number stops here with a toast and leaves the button as it was. A valid
		// number disables the button until the send result arrives; bind type 0 is tracked as a
		// WechatEvent, 1 as a QqEvent, and any other type sends no event.
		if (!PhoneUtils.isValidPhoneNumber(mobilePhone)) {
			ToastUtil.showText(getResources().getString(R.string.alert_phone_num_invailde));
		} else {
			hideSoftKeyboard();
			showLoadingDialog();
			getCodeButton.setEnabled(false);

			if (thridPartyUserInfo.getBind_type() == 0) {
				AnalyticsTracker.trackWechatEvent(getBaseContext(), WechatEvent.WECHAT_REGISTER_GET_VERIFY_CODE);
			} else if (thridPartyUserInfo.getBind_type() == 1) {
				AnalyticsTracker.trackQqEvent(getBaseContext(), QqEvent.QQ_REGISTER_GET_VERIFY_CODE);
			}
			registerManager.sendVerifyCode(mobilePhone, 2);
		}
	}
	
	private void verifyCode() {
		hideSoftKeyboard();
		String phone = phoneEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		
		if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(code)) {
			return;
		}

		if (thridPartyUserInfo.getBind_type() == 0) {
			AnalyticsTracker.trackWechatEvent(getBaseContext(), WechatEvent.WECHAT_REGISTER_CHECK_VERIFY_CODE);
		} else if (thridPartyUserInfo.getBind_type() == 1) {
			AnalyticsTracker.trackQqEvent(getBaseContext(), QqEvent.QQ_REGISTER_CHECK_VERIFY_CODE);;
		}
		
		// 注册
		doRegister(phone, nickname, code, thridPartyUserInfo.getBind_type(), openId);
	}
	
	/**
	 * Sends the registration with the phone as the account, the bind type as the login type and
	 * the avatar URL taken from fillUserInfo; the result comes back to messageHandler.
	 */
	private void doRegister(String account, String nickname, String verifycode, int loginType, String thridPartyId) {
		showLoadingDialog();
		registerManager.registerThirdPartyUser(account, nickname, verifycode, loginType, thridPartyId, avatarUrl);
	}
	
	private void goToHome() {
		// Forwards at most one share extra to the home screen: the publish id wins when both are
		// set, and empty values are dropped.
		String publisId = getIntent().getStringExtra("share_publish_id");
		String groupId = getIntent().getStringExtra("share_group_id");
		
		Intent homeIntent = new Intent(this, HomeActivity.class);
		if (!TextUtils.isEmpty(publisId)) {
			homeIntent.putExtra("share_publish_id", publisId);
		} else if(!TextUtils.isEmpty(groupId)) {
			homeIntent.putExtra("share_group_id", groupId);	
		}
		
		SessionManager session = SessionManager.getInstance();
		// Tab 0 is saved as the selected tab in the session before the home screen starts.
		session.setSelectedTab(0);
		session.save();

		startActivity(homeIntent);
		finish();
	}
	
	private void onRegisterFailed(int code) {
		dismissLoadingDialog();
		ToastUtil.showText(new ErrorMessageFormatter(code, this)
				.getMessage(R.string.register_failed));
	}
	
	private void onRegisterSuccess(UserInfo userInfo) {
		dismissLoadingDialog();
		
		if (thridPartyUserInfo.getBind_type() == 0) {
			AnalyticsTracker.trackWechatEvent(getBaseContext(), WechatEvent.WECHAT_REGISTER_DONE);
		} else if (thridPartyUserInfo.getBind_type() == 1) {
			AnalyticsTracker.trackQqEvent(getBaseContext(), QqEvent.QQ_REGISTER_DONE);
		}
		
		// Stores the account's login type as a string preference, then opens the home screen.
		PreferenceUtils.putString("login_type_info", String.valueOf(userInfo.getLoginAccountType()));
		goToHome();
		finish();
	}

}
