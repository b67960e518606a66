/*
 * Lets the current user write a short request message and apply to join one group, then waits for
 * the group manager's answer. The group comes from saved state or the launching intent under
 * "group_info"; if neither has one, the screen closes at once. The text box starts with a message
 * formatted with the user's nickname and is capped at 60 bytes. Send shows a loading indicator and
 * calls applyToGroup. The handler that is registered in onCreate and removed in onDestroy then
 * hides the indicator and either closes the screen or shows a failure toast, but only for results
 * about this group.
 */
package com.sysato.me.ui.activity.group;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.util.ToastUtils;

public class GroupVerifyActivity extends WZActivity implements View.OnClickListener {
	private Button backButton;
	private Button sendButton;

	private BytesLimitEditText editText;
	private ImageView clearButton;

	/**
	 * Group being applied to, kept across recreation by onSaveInstanceState. Every result message
	 * is matched against its id.
	 */
	private GroupInfo groupInfo;	
	private GroupManager groupManager;
	
	/**
	 * Created with the activity on the main thread, so results posted by the group manager are
	 * handled on the UI thread.
	 */
	private Handler handler = new VerifyResultHandler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_group_verify);
		
		groupManager = GroupManager.getInstance();
		// Registered before the null check, so it is registered even when the screen finishes
		// right away. onDestroy removes it in both cases.
		groupManager.addListener(handler);
		
		// Saved state takes priority over the intent, so a recreated screen keeps the same group.
		if ( null != savedInstanceState ) {
			groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");
		} else {
			groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
		}
		
		if ( null == groupInfo ) {
			this.finish();
		} else {
			this.initViews();
			// Runs after initViews because it writes into editText, which initViews looks up.
			this.setDefaultComment();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("group_info", groupInfo);
	}
	
	private void setDefaultComment() {
		UserInfo userInfo = AccountManager.getInstance().getCurrentUser();
		// The hint resource is used as a format string with the nickname as its argument, so the
		// box starts with a ready-made message.
		String defaultText = String.format(getString(R.string.group_verify_edit_hint), userInfo.getNickName());
		this.editText.setText(defaultText);
		// Puts the cursor after the prefilled text.
		this.editText.setSelection(this.editText.getText().toString().length());
	}
	
	private void initViews() {
		sendButton = (Button) this.findViewById(R.id.group_verify_send_btn);
		sendButton.setOnClickListener(this);
		
		backButton = (Button) this.findViewById(R.id.group_verify_back_btn);
		backButton.setOnClickListener(this);
		
		clearButton = (ImageView) this.findViewById(R.id.verify_group_clear_comment_btn);
		clearButton.setOnClickListener(this);
		editText = (BytesLimitEditText) this.findViewById(R.id.verify_group_edit);
		editText.setMaxBytes(60);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		groupManager.removeListener(handler);
	}
	
	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
		case R.id.group_verify_send_btn:
			this.showLoading();
			// Surrounding whitespace is trimmed. An empty comment is still sent.
			String comment = editText.getText().toString().trim();
			groupManager.applyToGroup(groupInfo, comment);
			break;
		case R.id.group_verify_back_btn:
			this.finish();
			break;
		case R.id.verify_group_clear_comment_btn:
			editText.setText("");
			break;
		default: break;
		}
	}
	
	private class VerifyResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
			// application to the group succeeded
			case 400034:
				// Loading is dismissed on any success message, even one for another group. The
				// screen only closes when the member's group id matches this group.
				GroupVerifyActivity.this.dismissLoading();
				if ( msg.obj instanceof GroupMemberInfo ) {
					GroupMemberInfo memberInfo = (GroupMemberInfo) msg.obj;
					if ( null != memberInfo && groupInfo.getId() == memberInfo.getGroupId() ) {
						GroupVerifyActivity.this.finish();
					}
				}
				break;
			// application to the group failed
			case 400035:
				GroupVerifyActivity.this.dismissLoading();
				if ( msg.obj instanceof Bundle ) {
					Bundle bundle = (Bundle) msg.obj;
					GroupInfo info = (GroupInfo) bundle.getSerializable("group_info");
					// The failure bundle carries the group under "group_info". The toast appears
					// only when its id matches this group.
					if ( null != info && groupInfo.getId() == info.getId() ) {
						ToastUtils.showToast(R.string.alert_info_group_apply_failed);
					}
				}
				break;
			default:
				break;
			}
		}
		
	}
}
