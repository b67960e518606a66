/*
 * Full-screen notice for an account error: it picks a message from the "error_code" extra, and the
 * done button calls startTasks, opens LoginActivity and closes this screen.
 */
package com.sysato.me.ui.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.config.WooApplication;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.base.WZActivity;

public class AccountErrorDialogActivity extends WZActivity {

	private TextView errorInfoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dialog_account_error);

		// Must run before loadErrorInfo, because showErrorMessage writes into errorInfoView, which
		// only this call binds.
		clearLoadingState();
		loadErrorInfo();
	}

	@Override
	public void onBackPressed() {
		// Back key is ignored; the dialog is closed only through the done button
	}

	private void clearLoadingState() {
		this.errorInfoView = (TextView) this.findViewById(R.id.account_error_info);
	}

	private void loadErrorInfo() {
		showErrorMessage(this.getIntent());
	}

	private void showErrorMessage(Intent intent) {
		// A missing extra defaults to 401, so the login message is shown; 10000006 gets the
		// conflict text and any other code the generic abnormal text.
		int errCode = intent.getIntExtra("error_code", 401);
		if (errCode == 401) {
			errorInfoView.setText(R.string.account_need_login);
		} else if (errCode == 10000006) {
			errorInfoView.setText(R.string.account_conflict);
		} else {
			errorInfoView.setText(R.string.account_abnormal);
		}
	}

	public void onDoneBtnClicked(View view) {
		// startTasks runs before LoginActivity opens, and finish removes this notice from the back
		// stack.
		WooApplication.getInstance().startTasks();
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
		finish();
	}
}
