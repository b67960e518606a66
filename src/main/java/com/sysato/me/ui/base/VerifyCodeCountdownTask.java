/*
 * Each run takes the current count, decrements it on the timer's thread, and posts the label
 * update to the activity's UI thread. setTimer must be called for the task to stop itself.
 */
package com.sysato.me.ui.base;

import android.app.Activity;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 获取验证码按钮的倒计时：每次执行显示剩余秒数，到 0 时停止计时器，按钮恢复可点。
 */
public class VerifyCodeCountdownTask extends TimerTask {

	private Activity activity;
	private int remainingSeconds;
	private TextView targetView;
	private Timer timer;

	public VerifyCodeCountdownTask(Activity activity, int seconds) {
		this.activity = activity;
		this.remainingSeconds = seconds;
	}

	public void setTargetView(TextView targetView) {
		this.targetView = targetView;
	}

	public void setTimer(Timer timer) {
		this.timer = timer;
	}

	@Override
	public void run() {
		// Starting at 60, the label shows 60 down to 1 with the view disabled. The run that sees 0
		// cancels the timer and restores the label and the enabled state. Without a timer, later
		// runs keep showing that restored label.
		final int seconds = remainingSeconds;
		remainingSeconds--;

		if (seconds <= 0 && timer != null) {
			timer.cancel();
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (targetView == null) {
					return;
				}
				if (seconds <= 0) {
					targetView.setText(R.string.get_verify_code);
					targetView.setEnabled(true);
				} else {
					targetView.setText(String.format(activity.getString(R.string.time_countdown), seconds));
					targetView.setEnabled(false);
				}
			}
		});
	}
}
