/*
 * Walks the user through resetting a forgotten password in steps: enter a phone number, then a
 * verification code, then a new password, after which the screen closes. The step field decides
 * which of three layouts is shown and what the shared next-step button does, and updateStep moves
 * it forward or back while adjusting the views. Requests go to the shared AccountManager. Their
 * outcomes come back as numbered messages on resultHandler, which advances the step or re-enables
 * buttons. A second handler, countdownHandler, runs once-per-second countdown tasks on the UI
 * thread, such as the wait before another code can be requested.
 */
package com.sysato.me.ui.activity.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.common2.AccountErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.EditTextHelper;
import com.sysato.me.util.PhoneUtils;
import com.sysato.me.util.ToastUtils;

public class FindPasswordActivity extends WZActivity implements View.OnClickListener {

	/**
	 * Singleton taken in onCreate; every send, verify and reset request goes through it.
	 */
	private AccountManager accountManager;
	
	private Button backButton;	// 返回按钮
    private RelativeLayout firstLayout;        // 忘记密码的第一步（输入手机号）
    private RelativeLayout secondLayout;       // 忘记密码的第二部（输入验证码）
    private RelativeLayout thirdLayout;        // 忘记密码的第三步（输入新密码）
    private EditText phoneEdit;                // 输入手机号
    private EditText codeEdit;                 // 输入验证码
    private EditText newPasswordEdit;          // 输入新密码
    private Button getCodeButton;              // 获取验证码
    private Button nextStepButton;             // 下一步的按钮
    private TextView successText;              // 重置密码成功提示
    
    /**
     * Captured from phoneEdit when step 0 passes validation. It must be kept because phoneEdit is
     * cleared on entering step 1, and it is reused for resends, the code check and the reset.
     */
    private String phoneNumber;			// 手机号
    /**
     * Kept from step 1 so that the step-2 reset request can send it together with the new
     * password.
     */
    private String verifyCode;			// 验证码
    private String newPassword;         // 新密码

    private Handler countdownHandler;
    
    /**
     * 0 = phone entry, 1 = code entry, 2 = new password, 3 = finished. Only updateStep changes it;
     * onClick and handleBack read it to decide what a button does.
     */
    private int step = 0;	// 第一步

    private final int resendSeconds = 60;
    private final int retrySeconds = 5;
    /**
     * Seconds left before the get-code button is re-enabled; codeCountdownTask lowers it once per
     * second, and resetCountdown restores it to resendSeconds.
     */
    private int codeCountdown = 60;	// 验证码倒计时60秒
    /**
     * Counter for successCountdownTask; message 2 sets it back to 5.
     */
    private int successCountdown = 5;
    
    private ImageView passwordHintView;		// 输入密码是否可见的显示图标
    
    /**
     * True until a send succeeds. It tells resultHandler whether a send result came from step 0
     * (advance and handle the next button) or from a resend in step 1 (handle only the get-code
     * button). Each step-0 send sets it to true again.
     */
    private boolean isFirstCodeSend = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        accountManager = AccountManager.getInstance();
        // Registers resultHandler for request outcomes; onDestroy removes it again, so the two
        // calls stay paired.
        accountManager.addListener(resultHandler);
        
        this.setContentView(R.layout.activity_find_password);
        
        // Must run before anything posts countdown tasks, because those tasks use
        // countdownHandler.
        this.clearLoadingState();
        this.initViews();
    }

	@Override
	protected void onDestroy() {
		accountManager.removeListener(resultHandler);
		super.onDestroy();
	}

	private void clearLoadingState() {
        // Created on the UI thread, so the countdown tasks only post messages and the views are
        // changed here. 0 ends the code countdown, 1 shows the seconds left on the get-code
        // button, 2 closes the screen, and 3 shows the seconds left in the success text.
        this.countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    resetCountdown();
                    break;
                case 1:
                    getCodeButton.setText(String.format(getString(R.string.time_countdown),
                            msg.arg1));
                    break;
                case 2:
                    // Removes any pending success tick before finishing, so that it cannot run
                    // again after the screen closes.
                    countdownHandler.removeCallbacks(successCountdownTask);
                    successCountdown = 5;
                    FindPasswordActivity.this.finish();
                    break;
                case 3:
                    successText.setText(String.format(getString(R.string.set_new_password_success),msg.arg1));
                    break;
                }
            }
        };
    }
	
	private void initViews() {
		
		backButton = (Button)findViewById(R.id.find_password_back_btn);
		
		firstLayout = (RelativeLayout) findViewById(R.id.find_password_first_layout);
		secondLayout = (RelativeLayout) findViewById(R.id.find_password_second_layout);
        thirdLayout = (RelativeLayout) findViewById(R.id.find_password_third_layout);
        
        phoneEdit = (EditText) findViewById(R.id.find_password_phone_et);
        codeEdit = (EditText) findViewById(R.id.find_verfication_code_et);
        newPasswordEdit = (EditText) findViewById(R.id.find_password_new_et);
        
        phoneEdit.addTextChangedListener(phoneWatcher);
        codeEdit.addTextChangedListener(codeWatcher);
        newPasswordEdit.addTextChangedListener(passwordWatcher);
        
        getCodeButton = (Button) findViewById(R.id.find_password_get_code_btn);
        nextStepButton = (Button) findViewById(R.id.find_password_next_step_btn);
        successText = (TextView) findViewById(R.id.find_password_success_tv);
        
        backButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);
		
        // Stays disabled until phoneWatcher sees non-blank text.
        nextStepButton.setEnabled(false);
		
		passwordHintView = (ImageView) findViewById(R.id.find_password_hint);
		passwordHintView.setOnClickListener(this);
		passwordHintView.setSelected(false);
		// The eye icon only appears once the password field has text; passwordWatcher controls
		// this.
		passwordHintView.setVisibility(View.GONE);
	}
	
	/**
	 * true moves one step forward and false moves one step back. step changes first, so each case
	 * handles arriving at that step from the direction given by flag. Example: going back from
	 * step 2 sets step to 1, shows the code layout again and clears the password field.
	 */
	private void updateStep(boolean flag) {
        if (flag) {
            step++;
        } else {
            step--;
        }
        
        switch (step) {
        	case 0:
        		if (!flag) {
	                firstLayout.setVisibility(View.VISIBLE);
	                secondLayout.setVisibility(View.GONE);
	                codeEdit.setText("");
	                // Stops the resend countdown so that a later send starts from the full count.
	                resetCountdown();
	            }
        		break;
        	
        	case 1:
        		if (flag) {
	                firstLayout.setVisibility(View.GONE);
	                secondLayout.setVisibility(View.VISIBLE);
	                // Clearing phoneEdit fires phoneWatcher, which also disables the button;
	                // phoneNumber still holds the number.
	                phoneEdit.setText("");
	                nextStepButton.setEnabled(false);
	            } else {
	                secondLayout.setVisibility(View.VISIBLE);
	                thirdLayout.setVisibility(View.GONE);
	                newPasswordEdit.setText("");
	            }
        		break;
        		
        	case 2:
        		if (flag) {
	                secondLayout.setVisibility(View.GONE);
	                thirdLayout.setVisibility(View.VISIBLE);
	                
	                passwordHintView.setSelected(false);
	                // The new password starts hidden each time this step is entered.
	                togglePasswordVisible(false);
	                
	                // The code has been accepted, so the resend countdown is stopped.
	                resetCountdown();
	                nextStepButton.setEnabled(false);
	                // Clearing codeEdit fires codeWatcher, which disables the next button again.
	                codeEdit.setText("");
	                newPasswordEdit.clearFocus();
	                // Clearing focus and then requesting it places the cursor in the password
	                // field.
	                newPasswordEdit.requestFocus();
	                nextStepButton.setText(R.string.common_done);
	            }
        		break;
        		
        	case 3:
        		if (flag) {
	                // Message 2 on countdownHandler finishes the activity.
	                this.countdownHandler.sendEmptyMessage(2);
	            }
        		break;
        }
    }
	
	 private void resetCountdown() {
	    // Removing the pending tick stops the countdown loop. The counter and button label are
	    // then restored for a new request.
	    this.countdownHandler.removeCallbacks(codeCountdownTask);
	    this.codeCountdown = resendSeconds;
	    getCodeButton.setEnabled(true);
	    getCodeButton.setText(R.string.reset_retrieve_code);
	 }
	
	 /**
	     * 开始验证码的倒计时60秒
	     */
	Runnable codeCountdownTask = new Runnable() {
	       @Override
	       public void run() {
	    	   
	           if (FindPasswordActivity.this.codeCountdown == 1) {
	        	   FindPasswordActivity.this.countdownHandler.sendEmptyMessage(0);
	           }
	
	           if (FindPasswordActivity.this.codeCountdown > 1) {
	        	   
	               FindPasswordActivity.this.codeCountdown -= 1;
	               
	               Message msg = FindPasswordActivity.this.countdownHandler.obtainMessage();
	               msg.what = 1;
	               msg.arg1 = FindPasswordActivity.this.codeCountdown;
	               FindPasswordActivity.this.countdownHandler.sendMessage(msg);
	               FindPasswordActivity.this.countdownHandler.postDelayed(codeCountdownTask, 1000);
	           }
	       }
	   };
	
	@Override
	public void onClick(View view) {
		 switch (view.getId()) {
	     	case R.id.find_password_back_btn:       // 返回上一层按钮
	     		this.handleBack();
	     		break;
	         
	     	case R.id.find_password_get_code_btn:   // 获取验证码
	     		this.hideKeyboard();
	            this.showLoading();
	            // Stays disabled until resultHandler reports a send failure or the countdown ends.
	            getCodeButton.setEnabled(false);
	            // Resends to the number saved in step 0, because phoneEdit was cleared on leaving
	            // that step.
	            accountManager.sendVerifyCode(phoneNumber, AccountManager.AuthScene.RESET_PASSWORD);
	            break;
	          
	     	case R.id.find_password_hint:       // 输入的密码是否可见的切换按钮
	     		this.togglePasswordVisible(!passwordHintView.isSelected());
	     		break;
	         
         	case R.id.find_password_next_step_btn:      // 下一步
         		switch (this.step) {
         			case 0:     // 第一步，点击“下一步”，发送验证码
         				this.hideKeyboard();
         				phoneNumber = phoneEdit.getText().toString().trim();
         				if (!PhoneUtils.isValidPhone(phoneNumber)) 
         				{
         					ToastUtils.showToast(getResources().getString(R.string.alert_phone_num_invailde));
                        } 
         				else 
         				{
							this.showLoading();
							// Blocks a second send while waiting; resultHandler re-enables it on
							// failure and advances the step on success.
							nextStepButton.setEnabled(false);
							accountManager.sendVerifyCode(phoneNumber, AccountManager.AuthScene.RESET_PASSWORD);
                            // Marks the result as a first send, so resultHandler moves to step 1
                            // when it succeeds.
                            isFirstCodeSend = true;
						}
         				break;
         				
         			case 1:		// 第二步，点击“下一步”，验证验证码
         				verifyCode = codeEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(verifyCode)) 
                        {
                            ToastUtils.showToast(R.string.alert_verify_code_wrong);
                        } 
                        else 
                        {
                            nextStepButton.setEnabled(false);
                            this.showLoading();
                            // resultHandler handles the outcome: 700018 advances to step 2, and
                            // 700019 re-enables the button and shows the error.
                            accountManager.sendVerifyCodeByEmail(phoneNumber, verifyCode, AccountManager.AuthScene.RESET_PASSWORD);
                        }
         				break;
         				
         			case 2:		// 第三步，点击“完成”，校验密码并提交服务器
         				 // Not trimmed, so spaces count as password characters.
         				 newPassword = newPasswordEdit.getText().toString();
                         if (TextUtils.isEmpty(newPassword)) {
                             ToastUtils.showToast(R.string.alert_new_password_cannot_null);
                         } else if (newPassword.length() < 6) {
                             ToastUtils.showToast(R.string.chpw_alert_info_password_length_error);
                         } else {
                             this.showLoading();
                             // Sends the step-1 code along with the new password; resultHandler
                             // reports the result as 700010 or 700011.
                             accountManager.resetPasswordByPhone(phoneNumber, newPassword, verifyCode);
                         }
         				 break;
         				 
         			case 3:		// 第四步，点击“返回登陆”，返回登录页面
         				this.finish();
         				break;
         				
         			default:
         				break;
         		}
         		break;
		 }
	}
	
	/**
	 * The on-screen back button and the hardware back key both land here. Steps 0 and 3 close the
	 * screen; steps 1 and 2 go one step back through updateStep.
	 */
	private void handleBack() {
		
		switch (this.step) {
    	case 0:
    		//返回按钮
    		this.finish();
    		break;
    		
    	case 1:
    		/**
             * 前一步:获取验证码
             */
    		this.updateStep(false);
    		break;
    		
    	case 2:
    		/**
             * 前一步:输入验证码
             */
    		this.updateStep(false);
    		break;
    		
    	case 3:
    		/**
             * 前一步：登录
             */
    		this.finish();
    		break;
    		
      }
		
		
	}
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		
		//按返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.handleBack();
            ret = true;
        }
        
        return ret;
	}
	
	/**
	 * Uses the same self-reposting scheme as codeCountdownTask, driven by successCountdown. Each
	 * run shows the remaining seconds through message 3, and the run that finds 1 sends message 2,
	 * which closes the screen.
	 */
	Runnable successCountdownTask = new Runnable() {
        @Override
        public void run() {
            if (successCountdown == 1) {
                countdownHandler.sendEmptyMessage(2);
            }

            if (successCountdown > 1) {
                successCountdown -= 1;
                Message msg = countdownHandler.obtainMessage();
                msg.what = 3;
                msg.arg1 = successCountdown;
                countdownHandler.sendMessage(msg);
                countdownHandler.postDelayed(successCountdownTask, 1000);
            }
        }
    };
	
	 /**
	  * The next-step button is enabled only while the trimmed phone text is non-empty.
	  */
	 private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
        		int count) {
        	
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
        		int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            /**
             * 修改按钮的状态
             */
             if (phoneEdit.getText().toString().trim().length() > 0) {
            	 nextStepButton.setEnabled(true);
             } else {
            	 nextStepButton.setEnabled(false);
             }
        }
     };
	
	/**
	 * Same rule as phoneWatcher, applied to the code field; it also fires when updateStep clears
	 * that field.
	 */
	private TextWatcher codeWatcher = new TextWatcher() {
		
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	    		int count) {
	    	
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	    		int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	        /**
	         * 修改按钮的状态
	         */
	        if (codeEdit.getText().toString().trim().length() > 0) {
	        	nextStepButton.setEnabled(true);
	        } else {
	        	nextStepButton.setEnabled(false);
	        }
        }
    };
    
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
        		int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
        		int after) {
        	
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The checks below read the field again rather than s, so they see whatever
            // stripNonAscii left in it.
            EditTextHelper.stripNonAscii(newPasswordEdit, s.toString());
            boolean buttonEnable = false;
            String password = newPasswordEdit.getText().toString();
            if (password.length() > 0) {
                passwordHintView.setVisibility(View.VISIBLE);
            } else {
                passwordHintView.setVisibility(View.GONE);
            }
            // Enables the button at 6 or more characters, matching the check in onClick.
            if (password.length() >= 6) {
                buttonEnable = true;
            }
            nextStepButton.setEnabled(buttonEnable);
        }
        
    };
	
    private void togglePasswordVisible(boolean visible) {
        passwordHintView.setSelected(visible);
        // Changing the input type can move the cursor, so the cursor position is saved while the
        // field has focus and restored afterwards. A position of 0, meaning unfocused or at the
        // start, is not restored.
        int position = 0;
        if (getCurrentFocus() == newPasswordEdit) {
            position = newPasswordEdit.getSelectionEnd();
        }
        if (passwordHintView.isSelected()) {
            // 可见
            newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            // 隐藏
            newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        if (position > 0) {
            newPasswordEdit.setSelection(position);
        }

    }
    
    
    /**
     * Receives AccountManager results by message code. On failures msg.obj carries an Integer
     * error code, which AccountErrorInfo turns into text, falling back to the given string
     * resource.
     */
    private Handler resultHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 700016:
                    /**
                     * 验证码发送成功
                     */
                	dismissLoading();
                    // Only the first send advances to step 1; a resend in step 1 just starts the
                    // countdown below again.
                    if (isFirstCodeSend) {
                        isFirstCodeSend = false;
                        /**
                         * 下一步可点击
                         */
                        nextStepButton.setEnabled(true);
                        // updateStep(true) disables the button again and clears phoneEdit;
                        // codeWatcher re-enables it once a code is typed.
                        updateStep(true);
                        getCodeButton.setEnabled(false);
                    }
                    ToastUtils.showToast(R.string.alert_code_already_send);
                    // Starts the 60-second countdown; getCodeButton stays disabled until it ends.
                    countdownHandler.post(codeCountdownTask);
                    codeEdit.setText("");
                    focusEditText(codeEdit);
                    break;

                case 700017:
                    /**
                     * 验证码发送失败
                     */
                	dismissLoading();
                    ToastUtils.showToast(new AccountErrorInfo((Integer) msg.obj, FindPasswordActivity.this)
                            .getErrorMessage(R.string.alert_code_send_failed));
                    // Re-enables whichever button started the request: next for the step-0 send,
                    // get-code for a resend.
                    if (isFirstCodeSend) {
                        nextStepButton.setEnabled(true);
                    } else {
                        getCodeButton.setEnabled(true);
                    }
                    break;

                case 700018:
                    /**
                     * 验证码校验成功
                     */
                	dismissLoading();
                    updateStep(true);
                    break;

                case 700019:
                    /**
                     * 验证码校验失败
                     */
                	dismissLoading();
                    nextStepButton.setEnabled(true);
                    ToastUtils.showToast(new AccountErrorInfo((Integer) msg.obj, FindPasswordActivity.this)
                            .getErrorMessage(R.string.alert_verify_code_wrong));
                    break;
                case 700010:
                    /**
                     * 重置密码成功
                     */
                	dismissLoading();
                    ToastUtils.showToast(R.string.alert_reset_password_success);
                    hideKeyboard();
                    // Moves to step 3, which closes the screen.
                    updateStep(true);
                    break;
                case 700011:
                    /**
                     * 重置密码失败
                     */
                	dismissLoading();
                    ToastUtils.showToast(new AccountErrorInfo((Integer) msg.obj, FindPasswordActivity.this)
                            .getErrorMessage(R.string.alert_reset_password_failed));
                    break;
                default:
                    break;
            }
        }
    };
    
    
}
