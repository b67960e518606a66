/*
 * Keeps the signed-in user's notification and location preferences in a stored DBUserSettings row
 * and keeps its server-side part in step. The single instance is built for the current user id and
 * started, which loads or creates the row and copies old preference flags into it once. Local-only
 * flags are saved straight to the database. The alert switch and the quiet-hour window are only
 * sent to the server; the reply is then applied to the row and announced to listeners through the
 * dispatcher. Quiet-hour times are stored as GMT "HH:mm:00" strings and read back as Dates on
 * today's local date.
 */
package com.sysato.me.notification;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.UserSettingsDao;
import com.sysato.me.model.persistence.DBUserSettings;
import com.sysato.me.model.response.UserSetting;
import com.sysato.me.receiver.FlagCallback;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.util.DateUtils;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.account.AccountManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NotificationSettings extends MessageDispatcher implements FlagCallback {
    
    private static NotificationSettings instance = null;
    
    /**
     * Builds the instance for the user id current at the first call and starts it, so every getter
     * below finds settings already loaded.
     */
    public static NotificationSettings getInstance() {
        if (instance == null) {
            instance = new NotificationSettings(AccountManager.getInstance().getUserId());
            instance.start(WooApplication.getInstance().getApplicationContext());
        }
        
        return instance;
    }
    
    /**
     * Drops the instance, so the next getInstance call builds one for whatever user id is current
     * at that time.
     */
    public static void reset() {
        instance = null;
    }
    
    private long userId;
    private DBUserSettings settings;
    
    /**
     * Set true once a fetched reply arrives; while it is true, fetchSettings sends no further
     * request.
     */
    private boolean updating;

    public NotificationSettings(long userId) {
        this.userId = userId;
        
        updating = false;
        
        // Registers this instance for upgrade flags carried by push messages; see onFlagChanged.
        PushReceiver.setUpgradeListener(this);
    }
    
    @Override
    public void start(Context context) {
        // The started guard means the row is loaded only on the first start, and later calls keep
        // the settings already in memory.
        if (!started) {
            super.start(context);
            
            loadSettings();
        }
    }
    
    private void loadSettings() {
        settings = UserSettingsDao.getUserSettings(userId);
        if (settings == null) {
            createDefaultSettings();
        } else {
            // A stored row with no quiet-hour start gets both default times, 23:00 and 08:00
            // local, saved at once.
            if (TextUtils.isEmpty(settings._disturb_start)) {
                settings._disturb_start = defaultDisturbStart();
                settings._disturb_end = defaultDisturbEnd();
                UserSettingsDao.saveUserSettings(settings);
            }
        }

        // One-time migration of the notification flags from preferences into the database
        boolean migrated = Boolean.valueOf(PreferenceStore.getStringWithDefault("woozai_notification_saved_to_db", "false"));
        // Boolean.valueOf gives true only for "true" in any letter case, so a missing key falls
        // back to true. The marker key is not tied to a user id, so the copy happens once per
        // install, for the first user loaded.
        if (!migrated) {
            
            boolean alertOn = Boolean.valueOf(PreferenceStore.getStringWithDefault(
                    "woozai_notification_on", "true"));
            boolean soundAlert = Boolean.valueOf(PreferenceStore.getStringWithDefault(
                    "woozai_notification_alert", "true"));
            boolean vibrateAlert = Boolean.valueOf(PreferenceStore.getStringWithDefault(
                    "woozai_notification_vibrate", "true"));
            
            settings._alert_on = alertOn;
            settings._sound_alert = soundAlert;
            settings._vibrate_alert = vibrateAlert;
            UserSettingsDao.saveUserSettings(settings);
            
            PreferenceStore.putString("woozai_notification_saved_to_db", "true");
        }

    }
    
    public boolean isAutoUpdateLocation() {
        return settings._auto_update_location;
    }
    
    public void setAutoUpdateLocation(boolean autoUpdateLocation) {
        settings._auto_update_location = autoUpdateLocation;
        UserSettingsDao.saveUserSettings(settings);
    }
    
    public boolean isMessageSpeakerOff() {
        return settings._message_speaker_off_flag;
    }
    
    public void setMessageSpeakerOff(boolean messageSpeakerOff) {
        settings._message_speaker_off_flag = messageSpeakerOff;
        UserSettingsDao.saveUserSettings(settings);
    }
    
    public boolean isAlertOn() {
        return settings._alert_on;
    }
    
    /**
     * Leaves the local row alone: it sends the new switch together with the stored quiet-hour
     * values, and _alert_on changes only when applySettings handles the server reply.
     */
    public void syncAlertOn(boolean alertOn) {
        UserSetting settings = new UserSetting();
        settings.setDisturb_mode(this.settings._disturb_mode_on);
        settings.setNo_alert_start(this.settings._disturb_start);
        settings.setNo_alert_end(this.settings._disturb_end);
        settings.setOut_app(alertOn);
        uploadSettings(settings);
    }
    
    public boolean isSoundAlert() {
        return settings._sound_alert;
    }
    
    public void setSoundAlert(boolean soundAlert) {
        settings._sound_alert = soundAlert;
        UserSettingsDao.saveUserSettings(settings);
    }
    
    public boolean isVibrateAlert() {
        return settings._vibrate_alert;
    }
    
    public void setVibrateAlert(boolean vibrateAlert) {
        settings._vibrate_alert = vibrateAlert;
        UserSettingsDao.saveUserSettings(settings);
    }
    
    /**
     * Turning the mode on sends the given times as GMT strings. Turning it off resends the stored
     * times, so the window is kept for the next time the mode is turned on.
     */
    public void setDisturbMode(boolean disturbModeOn, Date start, Date end) {
        UserSetting settings = new UserSetting();
        settings.setDisturb_mode(disturbModeOn);
        if (disturbModeOn) {
            settings.setNo_alert_start(formatTime(start));
            settings.setNo_alert_end(formatTime(end));
        } else {
            settings.setNo_alert_start(this.settings._disturb_start);
            settings.setNo_alert_end(this.settings._disturb_end);
        }
        uploadSettings(settings);
    }
    
    public boolean isDisturbModeOn() {
        return settings._disturb_mode_on;
    }
    
    public Date getDisturbStart() {
        return parseTime(settings._disturb_start);
    }
    
    public Date getDisturbEnd() {
        return parseTime(settings._disturb_end);
    }
    
    /**
     * A window such as 13:00–14:00 blocks alerts only between those times. When start is not
     * before end, the window wraps midnight: for 23:00–08:00, 12:00 passes and 02:00 does not.
     * Equal start and end fall into that branch, where no time passes.
     */
    public boolean isAlertAllowed() {
        boolean result = false;
        if (isAlertOn()) {
            if (!isDisturbModeOn()) {
                result = true;
            } else {
                Date now = new Date();
                Date start = getDisturbStart();
                Date end = getDisturbEnd();
                
                if (start.before(end)) {
                    if (now.before(start) || now.after(end)) {
                        result = true;
                    }
                } else {
                    if (now.after(end) && now.before(start)) {
                        result = true;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Reply handling is posted to the handler, so the row changes on the dispatcher's thread.
     * Success notifies listeners with 500003, and failures with 500004 plus the error code.
     */
    public void fetchSettings() {
        if (!updating) {
            UserSettingTask.UserSettingCallback callback = new UserSettingTask.UserSettingCallback() {
    
                @Override
                public void onComplete() {
                    // Completion without a settings reply goes through the failure path with code
                    // 10000001.
                    notifyFailure(10000001);
                }
    
                @Override
                public void onUserSettings(final UserSetting settings) {
                    updating = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applySettings(settings);
                            notifyEmpty(500003);
                        }
                    });
                }
    
                @Override
                public void onFailure(int code) {
                    notifyFailure(code);
                }
                
                private void notifyFailure(int code) {
                    notifyListeners(500004, code);
                }
            };
            
            UserSettingTask task = UserSettingTask.newGetUserSettings(context, callback);
            handler.post(task);
        }
    }
    
    /**
     * Sends a partial UserSetting to the server. A reply is applied to the row and announced with
     * 500001; failures, including completion with no reply, are announced with 500002 and a code.
     */
    private void uploadSettings(UserSetting userSettings) {
        UserSettingTask.UserSettingCallback callback = new UserSettingTask.UserSettingCallback() {
    
            @Override
            public void onComplete() {
                notifyFailure(10000001);
            }
    
            @Override
            public void onUserSettings(final UserSetting result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        applySettings(result);
                        notifyEmpty(500001);
                    }
                });
            }
    
            @Override
            public void onFailure(int code) {
                notifyFailure(code);
            }
            
            private void notifyFailure(int code) {
                notifyListeners(500002, code);
            }
        };
        
        UserSettingTask task = UserSettingTask.newUpdateUserSettings(userSettings,
                context, callback);
        handler.post(task);
    }

    /**
     * Defaults for a user with no stored row: every flag on except speaker-off and quiet mode, and
     * a 23:00 to 08:00 local window.
     */
    private void createDefaultSettings() {
        settings = new DBUserSettings();
        settings._user_id = userId;
        settings._auto_update_location = true;
        settings._message_speaker_off_flag = false;
        settings._alert_on = true;
        settings._sound_alert = true;
        settings._vibrate_alert = true;
        settings._disturb_mode_on = false;
        settings._disturb_start = defaultDisturbStart();
        settings._disturb_end = defaultDisturbEnd();
        UserSettingsDao.saveUserSettings(settings);
    }
    
    /**
     * Only fields present in the reply overwrite the row. The sound, vibration, location and
     * speaker flags are never sent, so they stay as they are.
     */
    private void applySettings(UserSetting userSettings) {
        if (userSettings.isOut_app() != null) {
            settings._alert_on = userSettings.isOut_app();
        }
        if (userSettings.isDisturb_mode() != null) {
            settings._disturb_mode_on = userSettings.isDisturb_mode();
        }
        if (userSettings.getNo_alert_start() != null) {
            settings._disturb_start = userSettings.getNo_alert_start();
        }
        if (userSettings.getNo_alert_end() != null) {
            settings._disturb_end = userSettings.getNo_alert_end();
        }
        UserSettingsDao.saveUserSettings(settings);
    }
    
    /**
     * Today at 23:00:00.000 local time, formatted in GMT; at UTC+8 this gives "15:00:00".
     */
    private String defaultDisturbStart() {
        Date date = new Date();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        date.setTime(calendar.getTimeInMillis());
        
        return formatTime(date);
    }
    
    /**
     * Today at 08:00 local time, formatted in GMT; at UTC+8 this gives "00:00:00".
     */
    private String defaultDisturbEnd() {
        Date date = new Date();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        date.setTime(calendar.getTimeInMillis());
        
        return formatTime(date);
    }
    
    /**
     * GMT makes the stored string independent of the device zone, and the seconds are always
     * written as "00".
     */
    private String formatTime(Date time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:00");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(time);
    }
    
    /**
     * The string is joined to today's local date in an ISO form ending in "Z" and parsed. The
     * year, month and day are then reset to today's local values. Example at UTC+8 on local day D:
     * "20:00:00" parses to D+1 at 04:00 local, which the reset moves to D at 04:00. Returns null
     * when parsing fails.
     */
    private Date parseTime(String timeString) {
        Date now = new Date();

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(now);
        
        String formatString = String.format("%sT%sZ", 
                DateFormat.format("yyyy-MM-dd", now), timeString);
        Date result = DateUtils.parseIsoDate(formatString);
        if (result == null) {
            return null;
        } else {
            GregorianCalendar time = new GregorianCalendar();
            time.setTime(result);

            time.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
            time.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
            time.set(Calendar.DATE, calendar.get(Calendar.DATE));
            
            result.setTime(time.getTimeInMillis());
            
            return new Date(time.getTimeInMillis());
        }
    }

    @Override
    public void onFlagChanged(boolean flag) {
        // Passes the upgrade flag delivered by push on to the upgrade checker.
        UpgradeDownloader.getInstance().checkUpgrade(flag);
    }
    
}
