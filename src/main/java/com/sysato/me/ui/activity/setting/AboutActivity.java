/*
 * Shows the app version, a list of common issues, an update check and a feedback box. Results come
 * back two ways: the update check answers through a broadcast caught by upgradeReceiver, while
 * issue fetching and feedback sending answer through handler, which is registered with
 * SystemManager in onCreate and removed in onDestroy. Each action that calls showLoading depends
 * on one of these replies to call dismissLoading.
 */
package com.sysato.me.ui.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.response.CommonIssue;
import com.sysato.me.model.response.UpgradeVersion;
import com.sysato.me.notification.SystemManager;
import com.sysato.me.notification.UpgradeDownloader;
import com.sysato.me.ui.activity.common.NewVersionDialogActivity;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.AppUtils;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

/**
 * 关于：版本号、检查更新、服务条款、常见问题和意见反馈，都经 SystemManager 完成。
 */
public class AboutActivity extends WZActivity implements View.OnClickListener {

	private SystemManager systemManager;

	private LinearLayout issuesLayout;
	private EditText feedbackInput;

	// 检查结果以有序广播发出；这里先收到并终止，首页就不会再弹一次
	private BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both registered actions end the loading state that the check-upgrade click started.
			dismissLoading();
			if ("com.sysato.meUpgradeManager.UPGRADE_NEW_VERSION".equals(intent.getAction())) {
				Intent dialogIntent = new Intent(AboutActivity.this, NewVersionDialogActivity.class);
				// The dialog activity is started in either case. The version extra is added only
				// when has_new is true.
				if (intent.getBooleanExtra("has_new", false)) {
					dialogIntent.putExtra("new_version", (UpgradeVersion) intent.getSerializableExtra("new_version"));
				}
				startActivity(dialogIntent);
			} else {
				// The only other registered action is the failure one. A missing code becomes -1,
				// and the check-failed string is passed as the default message.
				int code = intent.getIntExtra("check_upgrade_error", -1);
				ToastUtils.showToast(new DefaultErrorInfo(code, AboutActivity.this)
						.getErrorMessage(R.string.about_check_upgrade_failed));
			}
			abortBroadcast();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		systemManager = SystemManager.getInstance();
		// handler is a field initializer, so it already exists here even though it is declared
		// below onCreate. Its no-argument Handler binds to the looper of the thread that creates
		// the activity.
		systemManager.addListener(handler);

		setContentView(R.layout.activity_about);

		TextView versionText = (TextView) findViewById(R.id.about_version_text);
		versionText.setText(String.format(getString(R.string.about_version_format),
				AppUtils.getVersionName(getApplicationContext())));

		findViewById(R.id.about_back_btn).setOnClickListener(this);
		findViewById(R.id.about_check_upgrade_layout).setOnClickListener(this);
		findViewById(R.id.about_service_policy_layout).setOnClickListener(this);
		findViewById(R.id.about_feedback_send_btn).setOnClickListener(this);
		issuesLayout = (LinearLayout) findViewById(R.id.about_common_issues_layout);
		feedbackInput = (EditText) findViewById(R.id.about_feedback_input);

		IntentFilter filter = new IntentFilter("com.sysato.meUpgradeManager.UPGRADE_NEW_VERSION");
		filter.addAction("com.sysato.meUpgradeManager.CHECK_UPGRADE_FAILED");
		// Priority 100 lets this receiver run ahead of lower-priority receivers of the ordered
		// broadcast, which is what makes the abort in onReceive take effect.
		filter.setPriority(100);
		// From Android 13 on, the receiver is registered as not exported, so other apps cannot
		// send to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(upgradeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(upgradeReceiver, filter);
		}

		// The reply arrives in handler as the message whose what is 510003.
		systemManager.fetchCommonIssues();
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in onCreate. Unregistering a receiver that is not
		// registered throws, so the two calls must stay paired with onCreate.
		unregisterReceiver(upgradeReceiver);
		systemManager.removeListener(handler);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_back_btn:
			finish();
			break;
		case R.id.about_check_upgrade_layout:
			showLoading();
			// The loading state stays up until upgradeReceiver gets one of its two actions.
			UpgradeDownloader.getInstance().checkUpgrade(false);
			break;
		case R.id.about_service_policy_layout:
			startActivity(new Intent(this, ServicePolicyActivity.class));
			break;
		case R.id.about_feedback_send_btn:
			// Whitespace-only input trims to empty and is rejected with a toast, and no request is
			// sent.
			String feedback = feedbackInput.getText().toString().trim();
			if (TextUtils.isEmpty(feedback)) {
				ToastUtils.showToast(R.string.about_feedback_empty);
			} else {
				hideKeyboard();
				showLoading();
				systemManager.sendFeedback(feedback);
			}
			break;
		default:
			break;
		}
	}

	private void showIssues(ArrayList<CommonIssue> issues) {
		// Earlier rows are cleared first, so a repeated reply replaces the list instead of adding
		// to it. An empty list leaves the section blank.
		issuesLayout.removeAllViews();
		for (CommonIssue issue : issues) {
			TextView questionView = new TextView(this);
			questionView.setText(issue.getQuestion());
			questionView.setTextAppearance(this, R.style.SystemIssueQuestion);
			issuesLayout.addView(questionView);

			TextView answerView = new TextView(this);
			answerView.setText(issue.getAnswer());
			answerView.setTextAppearance(this, R.style.SystemIssueAnswer);
			issuesLayout.addView(answerView);
		}
	}

	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 510003:
				// The cast is unchecked: only the ArrayList type is tested, and any other payload
				// is ignored.
				if (msg.obj instanceof ArrayList) {
					showIssues((ArrayList<CommonIssue>) msg.obj);
				}
				break;
			case 510005:
				dismissLoading();
				// The input is cleared only on success, so after a failed send the text stays for
				// another try.
				feedbackInput.setText("");
				ToastUtils.showToast(R.string.about_feedback_success);
				break;
			case 510006:
				dismissLoading();
				int code = msg.obj instanceof Integer ? (Integer) msg.obj : -1;
				ToastUtils.showToast(new DefaultErrorInfo(code, AboutActivity.this)
						.getErrorMessage(R.string.about_feedback_failed));
				break;
			default:
				break;
			}
		}
	};
}
