/*
 * Dialog that shows the feedback list layout with one done button, whose click handling the caller
 * supplies.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import cn.intracircle.cnt.R;

/**
 * 响应反馈列表dialog
 */
public class FeedbackListDialog extends Dialog {

	private Button doneButton;

	public FeedbackListDialog(Context context) {
		this(context, R.style.custom_dialog);
	}

	public FeedbackListDialog(Context context, int theme) {
		super(context, R.style.custom_dialog);

		initView();
	}

	private void initView() {
		setContentView(R.layout.feedback_list_dialog);

		doneButton = (Button) findViewById(R.id.feedback_list_dialog_done);
	}

	/**
	 * Can be called right after construction, because the constructor has already inflated the
	 * layout and looked up the button.
	 */
	public void setDoneListener(View.OnClickListener listener) {
		doneButton.setOnClickListener(listener);
	}
}
