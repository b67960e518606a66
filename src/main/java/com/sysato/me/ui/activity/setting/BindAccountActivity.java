package com.sysato.me.ui.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.manager.account.RegisterRequestManager;
import com.sysato.me.model.response.BindAccountInfo;
import com.sysato.me.model.vo.ThridPartyUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ShareAppChecker;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen that links or unlinks the signed-in account with a third-party login. Type 0 is
 * WeChat and type 1 is QQ, in bind calls, results and stored bind lists alike. Only the WeChat
 * button reaches the social SDK; the QQ button only shows a coming-soon toast.
 */
public class BindAccountActivity extends WZActivity implements View.OnClickListener {
	private TextView noticeText;
	private TextView bindPhoneText;

	private Button backButton;
	private Button weixinBindButton;
	private Button qqBindButton;

	private RegisterRequestManager accountManager;
	private UMSocialService socialService;
	private ShareAppChecker shareAppChecker;

	private String loginType = "";
	private boolean weixinBound = false;
	private boolean qqBound = false;

	// Handles bind/unbind results posted by the account manager
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// Bind success carries the bind type as an Integer. Any other payload is ignored,
			// after the spinner is dismissed.
			case 700029:
				dismissLoading();
				if (message.obj instanceof Integer) {
					int bindType = (Integer) message.obj;
					showBindSuccessToast(bindType);

					updateBindButtons();
				}
				break;

			// Failure payloads are a Bundle whose "user_info" key holds the bind type. A missing
			// type reads as -1, which shows no platform toast.
			case 700030:
				dismissLoading();
				if (message.obj instanceof Bundle) {
					Bundle dataBundle = (Bundle) message.obj;
					int bindType = dataBundle.getInt("user_info", -1);
					int errorCode = dataBundle.getInt("error_code", -1);

					showBindFailToast(bindType);
					// 20000001 adds a no-internet toast after the platform failure toast.
					if (errorCode == 20000001) {
						ToastUtils.showToast(R.string.common_no_internet);
					}

					updateBindButtons();
				}
				break;

			case 700031:
				dismissLoading();
				if (message.obj instanceof Integer) {
					int bindType = (Integer) message.obj;
					showUnbindSuccessToast(bindType);

					updateBindButtons();
				}
				break;

			case 700032:
				dismissLoading();
				if (message.obj instanceof Bundle) {
					Bundle dataBundle = (Bundle) message.obj;
					int bindType = dataBundle.getInt("user_info", -1);
					int errorCode = dataBundle.getInt("error_code", -1);

					showUnbindFailToast(bindType);
					if (errorCode == 20000001) {
						ToastUtils.showToast(R.string.common_no_internet);
					}

					updateBindButtons();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is registered before any view exists, so it must be unregistered in
		// onDestroy or the manager keeps posting to a dead activity.
		accountManager = RegisterRequestManager.getInstance();
		accountManager.registerHandler(messageHandler);

		this.setContentView(R.layout.activity_bind_account);
		// The same "com.umeng.login" descriptor is used for both authorizing and deleting
		// authorization.
		socialService = UMServiceFactory.getUMSocialService("com.umeng.login");
		loginType = PreferenceStore.getString2("login_type_info");
		initViews();
		updateBindInfo();

		shareAppChecker = new ShareAppChecker();
		shareAppChecker.attach(this);
	}

	/**
	 * Fills the phone line with an empty string when no phone is bound. The notice names the login
	 * method: empty means phone, "0" means WeChat and "1" means QQ. Any other number leaves the
	 * notice untouched, and a non-numeric value makes parseInt throw.
	 */
	private void updateBindInfo() {
		UserInfo userInfo = RegisterRequestManager.getInstance().getUserInfo();
		if (TextUtils.isEmpty(userInfo.getPhone())) {
			bindPhoneText.setText(String.format(getResources().getString(R.string.setting_bind_account_bind_phone_text), ""));
		} else {
			bindPhoneText.setText(String.format(getResources().getString(R.string.setting_bind_account_bind_phone_text), userInfo.getPhone()));
		}
		if (TextUtils.isEmpty(loginType)) {
			noticeText.setText(String.format(getResources().getString(R.string.setting_bind_account_notice), 
					getResources().getString(R.string.setting_bind_account_phone_text)));
		} else if (Integer.parseInt(loginType) == 0) {
			noticeText.setText(String.format(getResources().getString(R.string.setting_bind_account_notice), 
					getResources().getString(R.string.setting_bind_account_weixin_text)));
		} else if (1 == Integer.parseInt(loginType)) {
			noticeText.setText(String.format(getResources().getString(R.string.setting_bind_account_notice), 
					getResources().getString(R.string.setting_bind_account_qq_text)));
		}
		updateBindButtons();
	}

	private void initViews() {
		noticeText = (TextView) findViewById(R.id.activity_bind_account_notice_tv);
		bindPhoneText = (TextView) findViewById(R.id.activity_bind_account_bind_phone_tv);

		backButton = (Button) findViewById(R.id.activity_bind_account_back_btn);
		weixinBindButton = (Button) findViewById(R.id.activity_bind_account_weichat_bind_btn);
		qqBindButton = (Button) findViewById(R.id.activity_bind_account_qq_bind_btn);

		weixinBindButton.setOnClickListener(this);
		qqBindButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the buttons on return, since authorization runs in the platform's app and the
		// bind list may have changed meanwhile.
		updateBindButtons();
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super so no result arrives during teardown.
		accountManager.unregisterHandler(messageHandler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_bind_account_back_btn:
			finish();
			break;

		case R.id.activity_bind_account_weichat_bind_btn:
			// The button toggles based on the last updateBindButtons result, not on a fresh server
			// check.
			if (weixinBound) {
				unbind(SHARE_MEDIA.WEIXIN);
			} else {
				// Authorization needs the WeChat app, so it is checked for before starting.
				if (shareAppChecker.isAppInstalled((Context) this)) {
					authorize(SHARE_MEDIA.WEIXIN);
				} else {
					ToastUtils.showToast(getString(R.string.thrid_party_account_no_install_wechat));
				}
			}
			break;

		case R.id.activity_bind_account_qq_bind_btn:
			ToastUtils.showToast(getString(R.string.common_coming_soon));
			break;

		default:
			break;
		}
	}

	/**
	 * @功能描述 : 验证平台，调起平台应用登录授权
	 * @param : @param platform
	 */
	private void authorize(SHARE_MEDIA platform) {
		socialService.doOauthVerify(this, platform, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				dismissLoading();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				dismissLoading();

				ThridPartyUserInfo infoVo = new ThridPartyUserInfo();
				// For QQ the uid exists only in the OAuth bundle and is carried forward for the
				// bind call. Without a uid the flow stops silently. WeChat needs nothing from this
				// bundle.
				if (SHARE_MEDIA.QQ.equals(platform)) {
					String uid = value.getString("uid");
					if (!TextUtils.isEmpty(uid)) {
						infoVo.setUid(uid);
						fetchPlatformInfo(platform, infoVo);
					}
				} else if (SHARE_MEDIA.WEIXIN.equals(platform)) {
					fetchPlatformInfo(platform, infoVo);
				}
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				dismissLoading();
			}
		});
	}

	private void fetchPlatformInfo(final SHARE_MEDIA platform, final ThridPartyUserInfo userInfo) {
		socialService.getPlatformInfo(this, platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				dismissLoading();

				// Only HTTP-style status 200 with data proceeds. Otherwise the flow ends with no
				// message to the user.
				if (status == 200 && info != null) {
					// The spinner stays up until the manager posts a result, which the handler
					// dismisses.
					showLoading();

					if (SHARE_MEDIA.QQ.equals(platform)) {
						info.put("bind_type", 1);
						info.put("uid", userInfo.getUid());
						ThridPartyUserInfo loginInfo = new ThridPartyUserInfo(info);
						saveThirdPartyAuthInfo(loginInfo);

						// QQ binds by uid, while WeChat binds by openid taken from the profile
						// data.
						accountManager.bindAccount(1, loginInfo.getUid());
					} else if (SHARE_MEDIA.WEIXIN.equals(platform)) {
						info.put("bind_type", 0);

						ThridPartyUserInfo loginInfo = new ThridPartyUserInfo(info);
						saveThirdPartyAuthInfo(loginInfo);

						accountManager.bindAccount(0, loginInfo.getOpenid());
					}
				}
			}
		});
	}

	/**
	 * 保存第三方帐号授权信息
	 * 
	 * @param loginInfo
	 */
	private void saveThirdPartyAuthInfo(ThridPartyUserInfo loginInfo) {
		// Stored as {"thrid_party_user":[one object]}, replacing any earlier entry rather than
		// appending to it.
		JSONArray jsonArray = new JSONArray();
		jsonArray.put(loginInfo.toThridPartyJsonObject());

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("thrid_party_user", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PreferenceStore.putString("thrid_party_auth_info", "");
		PreferenceStore.putString("thrid_party_auth_info", jsonObj.toString());
	}

	/**
	 * @功能描述 : 清除平台授权
	 * @param : @param platform
	 */
	private void unbind(final SHARE_MEDIA platform) {
		socialService.deleteOauth(this, platform, new SocializeListeners.SocializeClientListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, SocializeEntity entity) {
				// The server unbind runs only after the local authorization is cleared. A non-200
				// status does nothing.
				if (status == 200) {
					showLoading();
					if (SHARE_MEDIA.QQ.equals(platform)) {
						accountManager.unbindAccount(1);
					} else if (SHARE_MEDIA.WEIXIN.equals(platform)) {
						accountManager.unbindAccount(0);
					} else {
						// Unknown platforms close the spinner at once, since no result message
						// will ever come.
						dismissLoading();
					}
				}
			}
		});
	}

	/**
	 * Rebuilds both flags from the manager's list each time, so stale true values never survive. A
	 * null list means nothing is bound. A non-numeric type string throws.
	 */
	protected void updateBindButtons() {
		weixinBound = false;
		qqBound = false;

		ArrayList<BindAccountInfo> bindAccountList = accountManager.getBindAccounts();
		if (bindAccountList != null) {
			for (BindAccountInfo accountInfo : bindAccountList) {
				int type = Integer.parseInt(accountInfo.getType());

				if (type == 0) {
					weixinBound = true;
				}

				if (1 == type) {
					qqBound = true;
				}
			}
		}

		if (weixinBound) {
			weixinBindButton.setText(getResources().getText(R.string.setting_bind_account_unbind));
			weixinBindButton.setBackgroundColor(getResources().getColor(R.color.grey_dd));
		} else {
			weixinBindButton.setText(getResources().getText(R.string.setting_bind_account_bind));
			weixinBindButton.setBackgroundColor(getResources().getColor(R.color.orange_button_normal));
		}

		if (qqBound) {
			qqBindButton.setText(getResources().getText(R.string.setting_bind_account_unbind));
			qqBindButton.setBackgroundColor(getResources().getColor(R.color.grey_dd));
		} else {
			qqBindButton.setText(getResources().getText(R.string.setting_bind_account_bind));
			qqBindButton.setBackgroundColor(getResources().getColor(R.color.orange_button_normal));
		}
	}

	/**
	 * Types other than 0 and 1 show nothing, as do those of the three methods that follow.
	 */
	private void showBindSuccessToast(int bindType) {
		switch (bindType) {
		case 0:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_bind_success), getString(R.string.setting_bind_account_weixin_text)));
			break;

		case 1:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_bind_success), getString(R.string.setting_bind_account_qq_text)));
			break;

		default:
			break;
		}
	}

	private void showBindFailToast(int bindType) {
		switch (bindType) {
		case 0:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_bind_fail), getString(R.string.setting_bind_account_weixin_text)));
			break;

		case 1:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_bind_fail), getString(R.string.setting_bind_account_qq_text)));
			break;

		default:
			break;
		}
	}

	private void showUnbindSuccessToast(int bindType) {
		switch (bindType) {
		case 0:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_unbind_success), getString(R.string.setting_bind_account_weixin_text)));
			break;

		case 1:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_unbind_success), getString(R.string.setting_bind_account_qq_text)));
			break;

		default:
			break;
		}
	}

	private void showUnbindFailToast(int bindType) {
		switch (bindType) {
		case 0:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_unbind_fail), getString(R.string.setting_bind_account_weixin_text)));
			break;

		case 1:
			ToastUtils.showToast(String.format(getString(R.string.thrid_party_account_unbind_fail), getString(R.string.setting_bind_account_qq_text)));
			break;

		default:
			break;
		}
	}

}
