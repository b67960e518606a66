/*
 * Dialog with a title, an input whose byte limit is set through setMaxBytes, and ok and cancel
 * actions. Each chainable setter stores its value in a field and applies it to the view only once
 * onCreate has built the views. onCreate then replays all stored values, so the setters work
 * before or after show. An ok click goes to okListener, which decides whether to dismiss, and
 * getInputText reads the trimmed input.
 */
package com.sysato.me.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.DisplayUtils;

/**
 * 带多行输入的dialog
 * 
 * <p>依赖
 * 
 * <ul>
 * <li>{@link DisplayUtils}</li>
 * <li>{@link BytesLimitEditText}</li>
 * </ul>
 * 
 */
public class ReasonDialog extends Dialog implements View.OnClickListener {

	private ReasonListener okListener;
	private ReasonListener cancelListener;

	// views
	private TextView titleView;
	private BytesLimitEditText inputView;
	private TextView okView;
	private TextView cancelView;

	// params
	private String titleText;
	private String hintText;
	private String cancelText;
	private String okText;
	/**
	 * Byte limit passed to the input view in onCreate, unless setMaxBytes changes it first.
	 */
	private int maxBytes = 3000;

	public ReasonDialog(Context context) {
		super(context, R.style.alert_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_reason);
		setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.tv_dialog_reason_title);
		// TODO:如何能自适应
		ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
		// Sets the title width to the screen width minus 30 dp, computed once when the dialog is
		// created.
		layoutParams.width = DisplayUtils.getScreenWidth(getContext())
				- DisplayUtils.dpToPx(getContext(), 30.0F);
		titleView.setLayoutParams(layoutParams);

		inputView = (BytesLimitEditText) findViewById(R.id.blet_dialog_reason_input);

		cancelView = (TextView) findViewById(R.id.tv_dialog_reason_cancle);
		cancelView.setOnClickListener(this);

		okView = (TextView) findViewById(R.id.tv_dialog_reason_ok);
		okView.setOnClickListener(this);

		// init param
		setTitle(titleText);
		setHint(hintText);
		setCancelText(cancelText);
		setOkText(okText);
		setMaxBytes(maxBytes);
	}

	@Override
	public void onClick(View v) {
		// With a listener set, the dialog stays open and the listener must dismiss it. Without
		// one, either button just dismisses.
		switch (v.getId()) {
		case R.id.tv_dialog_reason_cancle:
			if (cancelListener != null)
				cancelListener.onClick(this);
			else
				dismiss();
			break;
		case R.id.tv_dialog_reason_ok:
			if (okListener != null)
				okListener.onClick(this);
			else
				dismiss();
			break;
		}
	}

	public interface ReasonListener {
		void onClick(Dialog dialog);
	}

	public ReasonDialog setTitle(String text) {
		this.titleText = text;
		if (titleView != null)
			titleView.setText(titleText);
		return this;
	}

	public ReasonDialog setHint(String text) {
		this.hintText = text;
		if (inputView != null)
			inputView.setHint(hintText);
		return this;
	}

	public ReasonDialog setCancelText(String text) {
		this.cancelText = text;
		// Null or empty text is stored but not applied, so the layout's own label stays, including
		// on the replay in onCreate.
		if (cancelView != null && !TextUtils.isEmpty(cancelText))
			cancelView.setText(cancelText);
		return this;
	}

	public ReasonDialog setOkText(String text) {
		this.okText = text;
		if (okView != null && !TextUtils.isEmpty(okText))
			okView.setText(okText);
		return this;
	}

	public ReasonDialog setOkListener(ReasonListener listener) {
		this.okListener = listener;
		return this;
	}

	/**
	 * Returns null before onCreate has run; afterwards it returns the input with surrounding
	 * whitespace trimmed.
	 */
	public String getInputText() {
		return inputView != null ? inputView.getText().toString().trim() : null;
	}

	public ReasonDialog setMaxBytes(int maxBytes) {
		this.maxBytes = maxBytes;
		if (inputView != null)
			inputView.setMaxBytes(this.maxBytes);
		return this;
	}

}
