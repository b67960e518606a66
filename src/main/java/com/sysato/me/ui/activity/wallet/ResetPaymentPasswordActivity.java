/*
 * Lets the signed-in user set or reset a six-digit payment password by requesting an SMS code and
 * typing the new password twice on an in-app number keyboard. onCreate registers one handler with
 * the wallet manager and one with the account manager, builds the shared text watcher and then
 * wires the views; onDestroy removes both handlers. A code request goes through the account
 * manager, whose reply either starts a 60-second countdown or re-enables the request button.
 * Submitting goes through the wallet manager, whose reply shows a toast and then leaves the screen
 * or shows an error. The two password fields share one keyboard view, which each field takes over
 * when it gains focus.
 */
package com.sysato.me.ui.activity.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.InputHelper;
import com.sysato.me.ui.base.VerifyCodeCountdownTask;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.keyboard.NumberKeyboardView;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

import java.util.Timer;

public class ResetPaymentPasswordActivity extends WZActivity implements View.OnClickListener {
	
	private NavBarView navBar;
	private TextView codeSentText;
	private EditText codeInput;
	private ImageView codeClearIcon;
	private TextView getCodeText;
	
	private EditText passwordInput;
	private ImageView passwordClearIcon;
	private EditText confirmPasswordInput;
	private ImageView confirmClearIcon;
	
	private TextView doneButton;
	
	private NumberKeyboardView keyboard;
	
	/**
	 * Current user's phone number, used both to request the code and in the sent-code hint;
	 * onCreate finishes the activity when it is empty.
	 */
	private String phone;

	private WalletManager paymentManager;
	/**
	 * Receives the wallet manager's reply to resetPayPassword; registered in onCreate and removed
	 * in onDestroy.
	 */
	private PaymentResultHandler paymentHandler;
	
	private AccountManager accountManager;
	/**
	 * Receives the account manager's reply to sendVerifyCode; registered and removed together with
	 * paymentHandler.
	 */
	private SmsCodeHandler accountHandler;
	
	/**
	 * Drives the resend countdown; it is replaced on each successful send and cancelled when the
	 * screen is left through back.
	 */
	private Timer timer;
	private VerifyCodeCountdownTask countDownTask;
	private TextWatcher textWatcher;
	
	/**
	 * Set true in createTextWatcher so that the first onResume writes the masked-phone hint; later
	 * resumes skip it.
	 */
	private boolean shouldRefreshHint;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment_reset_password);
		
		this.paymentManager = WalletManager.getInstance();
		this.paymentHandler = new PaymentResultHandler();
		this.paymentManager.addListener(paymentHandler);
		
		this.accountManager = AccountManager.getInstance();
		this.accountHandler = new SmsCodeHandler();
		this.accountManager.addListener(accountHandler);
		
		// Must run before initViews, which attaches this watcher to all three inputs.
		this.createTextWatcher();
		
		this.initViews();
		
		this.phone = null;
		
		if( AccountManager.getInstance() != null 
				&& AccountManager.getInstance().getCurrentUser() != null ) {
			this.phone = AccountManager.getInstance().getCurrentUser().getPhone();
		}
		
		// With no phone number no code can be requested, so the screen closes.
		if( TextUtils.isEmpty(this.phone) ) {
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( this.shouldRefreshHint ) {
			this.shouldRefreshHint = false;
			// Falls back to the unmasked number when maskPhone returns null.
			String maskedPhone = PhoneUtils.maskPhone(this.phone);
			if( maskedPhone == null ) {
				maskedPhone = this.phone;
			}
			this.codeSentText.setText(String.format(
					this.getString(R.string.alert_info_reset_payment_pwd_sent_auth_code), maskedPhone));
		}
	}

	@Override
	protected void onDestroy() {
		// The managers come from getInstance and outlive this activity, so leaving the handlers
		// registered would keep sending messages to a destroyed screen.
		this.paymentManager.removeListener(this.paymentHandler);
		this.accountManager.removeListener(this.accountHandler);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch( view.getId() ) {
		case R.id.iv_payment_reset_pwd_input_code_clear:
			this.codeInput.setText("");
			break;
		case R.id.tv_payment_reset_pwd_get_code:
			this.requestCode();
			break;
		case R.id.iv_payment_reset_pwd_input_pwd_clear:
			this.passwordInput.setText("");
			break;
		case R.id.iv_payment_reset_pwd_confirm_pwd_clear:
			this.confirmPasswordInput.setText("");
			break;
		case R.id.tv_payment_reset_pwd_done_btn:
			this.submitNewPassword();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the number keyboard; the next one cancels the countdown
		// timer and leaves.
		if( this.keyboard != null && this.keyboard.getVisibility() == View.VISIBLE ) {
			this.hideKeyboard();
		} else {
			if( this.timer != null ) {
				this.timer.cancel();
				this.timer = null;
			}
			super.onBackPressed();
		}
	}
	
	@Override
	protected boolean isKeyboardShown() {
		if( this.keyboard != null && this.keyboard.getVisibility() == View.VISIBLE ) {
			return true;
		} else {
			return super.isKeyboardShown();
		}
	}
	
	@Override
	protected void hideKeyboard() {
		// Hides the base class's keyboard first, then the number keyboard if it is visible.
		super.hideKeyboard();
		if( this.keyboard != null && this.keyboard.getVisibility() == View.VISIBLE ) {
			this.keyboard.setVisibility(View.GONE);
		}
	}

	private void createTextWatcher() {
		this.shouldRefreshHint = true;
		this.textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads all three fields on every change, because the one watcher serves all of
				// them and s alone does not tell which field changed.
				int length1 = codeInput.getText().toString().length();
				int length2 = passwordInput.getText().toString().length();
				int length3 = confirmPasswordInput.getText().toString().length();
				
				// Enable "done" only when a code and two 6-digit passwords are entered
				boolean enabled = length1 > 0 && length2 >= 6 && length3 >= 6;
				
				// Both password fields are capped at 6 characters in initViews, so enabled means
				// exactly six in each; for example, code "1" with password "12345" leaves the
				// button disabled.
				doneButton.setEnabled(enabled);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}
	
	private void initViews() {
		this.navBar = (NavBarView) this.findViewById(R.id.payment_reset_password_nav_bar);
		this.navBar.setBackBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// A tap on empty content moves focus to the title and closes any open keyboard.
		this.findViewById(R.id.ll_payment_reset_pwd_content_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navBar.requestTitleFocus();
				if( isKeyboardShown() ) {
					hideKeyboard();
				}
			}
		});
		
		this.codeSentText = (TextView) this.findViewById(R.id.tv_payment_reset_code_sent);
		this.codeInput = (EditText) this.findViewById(R.id.et_payment_reset_pwd_input_code);
		this.codeInput.addTextChangedListener(this.textWatcher);
		// The code field keeps the system keyboard; its clear icon shows only while it has focus.
		this.codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				codeClearIcon.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			}
		});
		this.codeClearIcon = (ImageView) this.findViewById(R.id.iv_payment_reset_pwd_input_code_clear);
		this.codeClearIcon.setOnClickListener(this);
		
		this.getCodeText = (TextView) this.findViewById(R.id.tv_payment_reset_pwd_get_code);
		this.getCodeText.setOnClickListener(this);
		
		this.passwordInput = (EditText) this.findViewById(R.id.et_payment_reset_pwd_input_pwd);
		// With soft input disabled, only the number keyboard types into this field, and the mask
		// hides the digits.
		InputHelper.disableSoftInput(this.passwordInput, this);
		InputHelper.setMaxLength(this.passwordInput, 6);
		InputHelper.setPasswordMask(this.passwordInput, true);
		this.passwordInput.setHint(String.format(this.getString(R.string.input_hint_set_payment_pwd_new_pwd), 6));
		this.passwordInput.addTextChangedListener(this.textWatcher);
		// Consumes every touch. On the first touch it closes any open keyboard and requests focus,
		// which fires the focus listener that hands the number keyboard to this field; touches on
		// a field that already has focus do nothing.
		this.passwordInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if( !passwordInput.isFocused() ) {
					hideKeyboard();
					passwordInput.requestFocus();
				}
				return true;
			}
		});
		this.passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passwordClearIcon.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				if( hasFocus ) {
					// The single keyboard view is rebound to whichever password field gained
					// focus, in INT style, and shown 150 ms later through the field's own queue.
					keyboard.setEditText(passwordInput);
					keyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
					// Show the number keyboard after a short delay
					passwordInput.postDelayed(new Runnable() {
						@Override
						public void run() {
							keyboard.setVisibility(View.VISIBLE);
						}
					}, 150L);
				} else {
					// Losing focus hides the keyboard, so switching between the two password
					// fields hides it and then shows it again after the delay.
					keyboard.setVisibility(View.GONE);
				}
			}
		});
		this.passwordClearIcon = (ImageView) this.findViewById(R.id.iv_payment_reset_pwd_input_pwd_clear);
		this.passwordClearIcon.setOnClickListener(this);
		
		this.confirmPasswordInput = (EditText) this.findViewById(R.id.et_payment_reset_pwd_confirm_pwd);
		InputHelper.disableSoftInput(this.confirmPasswordInput, this);
		InputHelper.setMaxLength(this.confirmPasswordInput, 6);
		InputHelper.setPasswordMask(this.confirmPasswordInput, true);
		this.confirmPasswordInput.addTextChangedListener(this.textWatcher);
		// Same touch handling as the password field: consume the touch and route focus so the
		// focus listener takes over.
		this.confirmPasswordInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if( !confirmPasswordInput.isFocused() ) {
					hideKeyboard();
					confirmPasswordInput.requestFocus();
				}
				return true;
			}
		});
		// Mirrors the password field's listener, binding the shared keyboard to the confirm field
		// instead.
		this.confirmPasswordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				confirmClearIcon.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				if( hasFocus ) {
					keyboard.setEditText(confirmPasswordInput);
					keyboard.setStyle(NumberKeyboardView.KeyboardStyle.INT);
					// Show the number keyboard after a short delay
					confirmPasswordInput.postDelayed(new Runnable() {
						@Override
						public void run() {
							keyboard.setVisibility(View.VISIBLE);
						}
					}, 150L);
				} else {
					keyboard.setVisibility(View.GONE);
				}
			}
		});
		this.confirmClearIcon = (ImageView) this.findViewById(R.id.iv_payment_reset_pwd_confirm_pwd_clear);
		this.confirmClearIcon.setOnClickListener(this);
		
		this.doneButton = (TextView) this.findViewById(R.id.tv_payment_reset_pwd_done_btn);
		this.doneButton.setOnClickListener(this);
		// Starts disabled; only the text watcher turns it on.
		this.doneButton.setEnabled(false);
		
		this.keyboard = (NumberKeyboardView) this.findViewById(R.id.payment_reset_pwd_view_number_keyboard);
		this.keyboard.setVisibility(View.GONE);
		
		ViewGroup.LayoutParams params = this.keyboard.getLayoutParams();
		// The keyboard gets a third of the screen height; for example, a 1920 px screen gives 640
		// px.
		params.height = DisplayUtils.getScreenHeight(this) / 3;
		this.keyboard.setLayoutParams(params);
		
		// The title says reset when a payment password already exists and set otherwise.
		this.navBar.setTitle(this.paymentManager.isPayPwdInited() 
				? R.string.activity_title_reset_payment_password : R.string.activity_title_set_payment_password);
	}
	
	private void requestCode() {
		
		// The enabled state guards against duplicate sends: the button is disabled before the
		// request, re-enabled by the failure reply, and handed to the countdown task on success.
		if( this.getCodeText.isEnabled() ) {
			this.showLoading();
			this.hideKeyboard();
			
			this.getCodeText.setEnabled(false);
			this.accountManager.sendVerifyCode(this.phone, AccountManager.AuthScene.COMMON);
		}
	}
	
	private void submitNewPassword() {
		String newPassword = this.passwordInput.getText().toString();
		String confirmPassword = this.confirmPasswordInput.getText().toString();
		
		// Only equality is checked here, since length is already enforced by the done button's
		// enabled state; the code is trimmed but the passwords are sent as typed.
		if( !newPassword.equals(confirmPassword) ) {
			ToastUtils.showToast(R.string.alert_info_confirm_pwd_incorrect);
		} else {
			this.navBar.requestTitleFocus();
			// The result arrives later in PaymentResultHandler, which dismisses this loading state
			// in both of its branches.
			this.showLoading();
			this.paymentManager.resetPayPassword(this.codeInput.getText().toString().trim(), newPassword);
		}
	}
	
	private class PaymentResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what ) {
			// On success, a toast is shown and the screen leaves 500 ms later through
			// onBackPressed, which also cancels the countdown; if the number keyboard is still
			// visible, that back press only hides it.
			case 1000002:
				dismissLoading();
				ToastUtils.showToast(R.string.alert_info_set_payment_success);
				
				paymentHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						onBackPressed();
					}
				}, 500);
				
				break;
			case 1000003:
				dismissLoading();
				// The error toast is shown only when the reply carries an Integer code, which
				// PaymentErrorInfo turns into text with the generic failure string passed
				// alongside; any other payload just ends the loading state.
				if( msg.obj instanceof Integer ) {
					int errorCode = (Integer) msg.obj;
					PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, ResetPaymentPasswordActivity.this);
					ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_info_set_payment_failed));
				}
				break;
			}
		}
	}
	
	private class SmsCodeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch( msg.what )  {
			// Any running countdown is cancelled first so two tasks never drive the button at
			// once; then a new 60-second task starts at once on a daemon timer and ticks every
			// 1000 ms.
			case 700016:
				dismissLoading();
				
				if( timer != null ) {
					timer.cancel();
					timer = null;
				}
				
				// 60-second countdown before a new code can be requested
				timer = new Timer(true);
				countDownTask = new VerifyCodeCountdownTask(ResetPaymentPasswordActivity.this, 60);
				countDownTask.setTargetView(getCodeText);
				countDownTask.setTimer(timer);
				
				timer.schedule(countDownTask, 0, 1000);
				
				// Clearing and then requesting focus forces a focus change so the code field ends
				// up focused, ready for the received code.
				codeInput.clearFocus();
				codeInput.requestFocus();
				
				break;
			case 700017:
				dismissLoading();
				
				// On a failed send, the button is re-enabled so the user can try again.
				getCodeText.setEnabled(true);
				ToastUtils.showToast(R.string.alert_code_send_failed);
				break;
			}
		}
	}
	
}
