/*
 * Binds two switches to NotificationSettings. onCreate copies the stored values into the switches,
 * and onCheckedChanged writes each change back, chosen by switch id.
 */
package com.sysato.me.ui.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import cn.intracircle.cnt.R;

import com.kyleduo.switchbutton.SwitchButton;
import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.ui.base.WZActivity;

/**
 * 通用设置：自动更新位置、语音消息用听筒播放。两项都只保存在本地。
 */
public class BaseSettingsActivity extends WZActivity implements CompoundButton.OnCheckedChangeListener {

	private NotificationSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_settings);
		settings = NotificationSettings.getInstance();

		findViewById(R.id.base_settings_back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SwitchButton locationSwitch = (SwitchButton) findViewById(R.id.base_settings_location_switch);
		// The stored value is set before the listener is attached, so opening the screen does not
		// write the value back.
		locationSwitch.setChecked(settings.isAutoUpdateLocation());
		locationSwitch.setOnCheckedChangeListener(this);

		SwitchButton speakerSwitch = (SwitchButton) findViewById(R.id.base_settings_speaker_off_switch);
		speakerSwitch.setChecked(settings.isMessageSpeakerOff());
		speakerSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both switches share this listener. The view id tells which setting to write, and the
		// write happens at once on every toggle.
		switch (buttonView.getId()) {
		case R.id.base_settings_location_switch:
			settings.setAutoUpdateLocation(isChecked);
			break;
		case R.id.base_settings_speaker_off_switch:
			settings.setMessageSpeakerOff(isChecked);
			break;
		default:
			break;
		}
	}
}
