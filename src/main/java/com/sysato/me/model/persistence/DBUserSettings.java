/*
 * Holds one user's notification and do-not-disturb settings as a row in user_settings, with no
 * conversion logic of its own.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Notification and do-not-disturb settings of one user; NotificationSettings reads and writes the
 * fields. disturb_start and disturb_end are GMT "HH:mm:ss" strings.
 */
@Table(id = "_id", name = "user_settings")
public class DBUserSettings extends Model {
	@Column(name = "user_id")
	public Long _user_id;
	/**
	 * Unlike the boxed columns of the other tables, these flags are primitive boolean. A freshly
	 * constructed row therefore has every flag false and cannot hold null.
	 */
	@Column(name = "auto_update_location")
	public boolean _auto_update_location;
	@Column(name = "message_speaker_off_flag")
	public boolean _message_speaker_off_flag;
	@Column(name = "alert_on")
	public boolean _alert_on;
	@Column(name = "sound_alert")
	public boolean _sound_alert;
	@Column(name = "vibrate_alert")
	public boolean _vibrate_alert;
	@Column(name = "disturb_mode_on")
	public boolean _disturb_mode_on;
	@Column(name = "disturb_start")
	public String _disturb_start;
	@Column(name = "disturb_end")
	public String _disturb_end;

	public DBUserSettings() {
	}
}
