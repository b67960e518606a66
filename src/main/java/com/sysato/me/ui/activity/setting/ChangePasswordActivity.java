/*
 * Collects the old, new and confirmed passwords, checks them locally, and sends the change through
 * AccountManager. The reply comes back to handler, which AccountManager holds from onCreate until
 * onDestroy. Whether the old password is asked for is decided once in onCreate by hiding its
 * field, and commit reads that visibility again to decide what to check and what to send.
 */
package com.sysato.me.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.config.WooApplication;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;

/**
 * 修改登录密码。账户还没有密码时不要求原密码。修改成功后会话被清除（700004），需要重新登录。
 */
public class ChangePasswordActivity extends WZActivity implements View.OnClickListener {

	private AccountManager accountManager;

	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText confirmPasswordInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountManager = AccountManager.getInstance();
		accountManager.addListener(handler);

		setContentView(R.layout.activity_change_password);

		findViewById(R.id.change_password_back_btn).setOnClickListener(this);
		findViewById(R.id.change_password_commit_btn).setOnClickListener(this);
		oldPasswordInput = (EditText) findViewById(R.id.change_password_old_input);
		newPasswordInput = (EditText) findViewById(R.id.change_password_new_input);
		confirmPasswordInput = (EditText) findViewById(R.id.change_password_confirm_input);

		// 未设置过密码的账户直接设置新密码
		if (!accountManager.getCurrentUser().isPasswordInit()) {
			// The field is hidden rather than removed, so commit can use its visibility as the
			// flag for this case.
			oldPasswordInput.setVisibility(View.GONE);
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
		case R.id.change_password_back_btn:
			finish();
			break;
		case R.id.change_password_commit_btn:
			commit();
			break;
		default:
			break;
		}
	}

	private void commit() {
		String oldPassword = oldPasswordInput.getText().toString();
		String newPassword = newPasswordInput.getText().toString();

		// The checks run in order and stop at the first failure: first a visible but empty old
		// password, then a new password shorter than six characters ("12345" fails, "123456"
		// passes), then a confirmation that differs from the new password.
		if (oldPasswordInput.getVisibility() == View.VISIBLE && TextUtils.isEmpty(oldPassword)) {
			ToastUtils.showToast(R.string.change_password_old_empty);
		} else if (newPassword.length() < 6) {
			ToastUtils.showToast(R.string.change_password_too_short);
		} else if (!newPassword.equals(confirmPasswordInput.getText().toString())) {
			ToastUtils.showToast(R.string.change_password_not_same);
		} else {
			hideKeyboard();
			showLoading();
			// When the old field is hidden, null is sent instead of its text.
			accountManager.changePassword(oldPasswordInput.getVisibility() == View.VISIBLE ? oldPassword : null,
					newPassword);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 700004:
				dismissLoading();
				ToastUtils.showToast(R.string.change_password_success);
				// startTasks is called on the application before moving to login. The new-task and
				// clear-task flags then empty the back stack, so no screen from the old session
				// remains.
				WooApplication.getInstance().startTasks();
				Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
				break;
			case 700005:
				dismissLoading();
				// A failure reply without an Integer payload uses -1 as the code, and the
				// change-failed string is passed as the default message. The entered passwords
				// stay in the fields.
				int code = msg.obj instanceof Integer ? (Integer) msg.obj : -1;
				ToastUtils.showToast(new AccountErrorInfo(code, ChangePasswordActivity.this)
						.getErrorMessage(R.string.change_password_failed));
				break;
			default:
				break;
			}
		}
	};
}
