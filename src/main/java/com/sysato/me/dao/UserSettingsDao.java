/*
 * Reads and writes the per-user settings row, looked up by user_id. getUserSettings returns null
 * when no row exists.
 */
package com.sysato.me.dao;

import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBUserSettings;

public class UserSettingsDao {
    @SuppressWarnings("unused")
    private static final String TAG = UserSettingsDao.class.getSimpleName();

    public static DBUserSettings getUserSettings(long userId) {

        DBUserSettings userSettings = new Select().from(DBUserSettings.class)
                .where("user_id = ?", userId)
                .executeSingle();
        return userSettings;
    }

    /**
     * The caller supplies the row to save, and a null argument throws.
     */
    public static void saveUserSettings(DBUserSettings userSettings) {
        userSettings.save();
    }
}
