/*
 * Shows the notification switches and quiet-hours times from NotificationSettings and writes
 * changes back. Changes to the alert switch and to quiet hours show a loading state and wait for a
 * reply to handler, which redraws from the stored settings on success or failure. Sound and
 * vibration are written at once. refreshViews is the one place the screen is drawn from the
 * settings, and the refreshing flag keeps that redraw from being taken as user input.
 */
package com.sysato.me.ui.activity.setting;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.intracircle.cnt.R;

import com.kyleduo.switchbutton.SwitchButton;
import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * 新消息通知设置：通知总开关和免打扰时段经服务器保存（500001/500002 返回），声音和振动只存本地。
 */
public class NotificationSettingsActivity extends WZActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private NotificationSettings settings;

	private SwitchButton alertSwitch;
	private SwitchButton soundSwitch;
	private SwitchButton vibrateSwitch;
	private SwitchButton disturbSwitch;
	private View disturbTimeLayout;
	private TextView disturbStartText;
	private TextView disturbEndText;

	// 刷新界面时改变开关状态不触发保存
	private boolean refreshing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = NotificationSettings.getInstance();
		settings.addListener(handler);

		setContentView(R.layout.activity_notification_settings);

		findViewById(R.id.notification_settings_back_btn).setOnClickListener(this);
		alertSwitch = (SwitchButton) findViewById(R.id.notification_settings_alert_switch);
		soundSwitch = (SwitchButton) findViewById(R.id.notification_settings_sound_switch);
		vibrateSwitch = (SwitchButton) findViewById(R.id.notification_settings_vibrate_switch);
		disturbSwitch = (SwitchButton) findViewById(R.id.notification_settings_disturb_switch);
		disturbTimeLayout = findViewById(R.id.notification_settings_disturb_time_layout);
		disturbStartText = (TextView) findViewById(R.id.notification_settings_disturb_start);
		disturbEndText = (TextView) findViewById(R.id.notification_settings_disturb_end);

		alertSwitch.setOnCheckedChangeListener(this);
		soundSwitch.setOnCheckedChangeListener(this);
		vibrateSwitch.setOnCheckedChangeListener(this);
		disturbSwitch.setOnCheckedChangeListener(this);
		disturbStartText.setOnClickListener(this);
		disturbEndText.setOnClickListener(this);

		// The switch listeners are attached before this first draw, so the draw depends on the
		// refreshing guard to avoid saving.
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		settings.removeListener(handler);
		super.onDestroy();
	}

	private void refreshViews() {
		// The flag wraps only the setChecked calls, because they are the only part of the redraw
		// that fires onCheckedChanged.
		refreshing = true;
		alertSwitch.setChecked(settings.isAlertOn());
		soundSwitch.setChecked(settings.isSoundAlert());
		vibrateSwitch.setChecked(settings.isVibrateAlert());
		disturbSwitch.setChecked(settings.isDisturbModeOn());
		refreshing = false;

		// The time row shows only when the stored quiet mode is on. Both times show in 24-hour
		// HH:mm form, for example 22:00 and 07:00.
		disturbTimeLayout.setVisibility(settings.isDisturbModeOn() ? View.VISIBLE : View.GONE);
		disturbStartText.setText(DateUtils.formatDate(settings.getDisturbStart(), "HH:mm"));
		disturbEndText.setText(DateUtils.formatDate(settings.getDisturbEnd(), "HH:mm"));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Skips changes made by refreshViews. Without this check, each redraw would save the
		// values it had just loaded.
		if (refreshing) {
			return;
		}

		switch (buttonView.getId()) {
		case R.id.notification_settings_alert_switch:
			showLoading();
			settings.syncAlertOn(isChecked);
			break;
		case R.id.notification_settings_sound_switch:
			settings.setSoundAlert(isChecked);
			break;
		case R.id.notification_settings_vibrate_switch:
			settings.setVibrateAlert(isChecked);
			break;
		case R.id.notification_settings_disturb_switch:
			showLoading();
			// Toggling quiet mode resends the stored start and end times, so only the on/off state
			// changes.
			settings.setDisturbMode(isChecked, settings.getDisturbStart(), settings.getDisturbEnd());
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notification_settings_back_btn:
			finish();
			break;
		case R.id.notification_settings_disturb_start:
			pickTime(true);
			break;
		case R.id.notification_settings_disturb_end:
			pickTime(false);
			break;
		default:
			break;
		}
	}

	private void pickTime(final boolean isStart) {
		Calendar calendar = Calendar.getInstance();
		// The dialog opens at the time stored for the side being edited.
		calendar.setTime(isStart ? settings.getDisturbStart() : settings.getDisturbEnd());

		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// The picked time is placed on today's date with seconds set to zero. Only the
				// hour and minute come from the dialog.
				Calendar picked = Calendar.getInstance();
				picked.set(Calendar.HOUR_OF_DAY, hourOfDay);
				picked.set(Calendar.MINUTE, minute);
				picked.set(Calendar.SECOND, 0);
				// Only the edited side changes. With 22:00 to 07:00 stored, picking 06:30 for the
				// end sends 22:00 to 06:30.
				Date start = isStart ? picked.getTime() : settings.getDisturbStart();
				Date end = isStart ? settings.getDisturbEnd() : picked.getTime();

				showLoading();
				// Picking a time always turns quiet mode on, even when the switch was off.
				settings.setDisturbMode(true, start, end);
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 500001:
				dismissLoading();
				// A success redraws from the saved values, which also shows or hides the time row
				// to match the quiet-mode switch.
				refreshViews();
				break;
			case 500002:
				dismissLoading();
				// A reply without an Integer payload is shown with code -1, and the save-failed
				// string is passed as the default message.
				int code = msg.obj instanceof Integer ? (Integer) msg.obj : -1;
				ToastUtils.showToast(new DefaultErrorInfo(code, NotificationSettingsActivity.this)
						.getErrorMessage(R.string.notification_settings_save_failed));
				// 保存失败时开关回到已保存的状态
				refreshViews();
				break;
			default:
				break;
			}
		}
	};
}
