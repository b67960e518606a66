/*
 * Persists an SDK's state in a local key-value database split into named tables. The state covers
 * an access token, events and their statistics, install marks per bundle id, download events, and
 * single values kept in "dam_kv": report and update dates, the blocked date, the web agent string,
 * the app key, the installed-apps list and the app info. initialize must run before getInstance
 * returns anything but null. The constructor opens the main database and, when storage permission
 * is granted and the SD card is mounted, a backup database on external storage that holds only the
 * token. Accessors check for a missing database and mostly catch exceptions, returning null,
 * false, an empty list or the epoch date instead of throwing.
 */
package com.teltenor.dam.device;

import android.content.Context;
import android.os.Environment;

import com.teltenor.device.DeviceUtils;
import com.teltenor.device.Logger;
import com.teltenor.device.PermissionChecker;
import com.teltenor.device.StringUtils;
import com.teltenor.device.TimeUtils;
import com.teltenor.device.db.DatabaseHelper;
import com.teltenor.device.db.core.Database;
import com.teltenor.dam.models.store.AppInfo;
import com.teltenor.dam.models.store.DNEvent;
import com.teltenor.dam.models.store.Event;
import com.teltenor.dam.models.store.EventStatistics;
import com.teltenor.dam.models.store.Token;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local store is used to store data on local device,
 * like access token & key string.
 */
public class LocalStore {
    /**
     * Stays null until initialize runs, so getInstance returns null before that.
     */
    private static LocalStore instance = null;
    /**
     * Null if DatabaseHelper.open throws; if a later createTable throws, this stays set but the
     * tables after it are not created.
     */
    private Database database = null;
    /**
     * Holds only the "token" table; null when permission or SD card is missing or opening failed.
     */
    private Database backupDatabase = null;

    private LocalStore(Context context) {
        try {
            database = DatabaseHelper.open(context, "AddamDatabase");
            database.createTable("token");
            database.createTable("event");
            database.createTable("event_statistics");
            database.createTable("app_install_mark");
            database.createTable("dn_event");
            database.createTable("dam_kv");
        } catch (Exception e) {
            // Failure is only logged, so the instance is still built and every accessor then sees
            // a null or partial database.
            Logger.error("Exception when create store " + e.toString());
        }

        // the token is also backed up to external storage when possible
        if (PermissionChecker.hasStoragePermission(context) && DeviceUtils.isSdCardMounted()) {
            // One directory per host package under the external storage root, so apps sharing this
            // code keep separate backups.
            String backupDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/addam/" + context.getPackageName();
            File dir = new File(backupDir);
            if (!dir.exists()) {
                // The mkdirs result is only logged; opening the backup database is attempted
                // either way.
                boolean ok = dir.mkdirs();
                Logger.debug("Addam database create backup " + (ok ? "success" : "failed"));
            }
            try {
                backupDatabase = DatabaseHelper.open(context, backupDir, "AddamBackupDatabase");
                backupDatabase.createTable("token");
            } catch (Exception e) {
                Logger.error("Exception when create backup store " + e.toString());
            }
        }
    }

    /**
     * Singleton pattern
     *
     * @return current instance of store
     */
    public static LocalStore getInstance() {
        // Not synchronized and does no lazy creation; callers must run initialize first.
        return instance;
    }

    /**
     * Load the cached access token from local
     */
    private Token loadToken(Database db) {
        if (db == null) {
            return null;
        }
        // The token is kept as JSON under the fixed key "default_token". Unlike most reads here,
        // no try/catch surrounds this get, so an exception from it reaches getToken's caller.
        return Token.fromJsonString(Token.class, db.get("default_token", "token"));
    }

    /**
     * Synchronized so concurrent first calls build a single instance; later calls ignore their
     * context.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new LocalStore(context);
        }
    }

    /**
     * Returns silently for a missing database, a null token or a token that serializes to null.
     */
    private void writeToken(Token token, Database db) {
        if (db == null) {
            return;
        }
        if (token == null) {
            return;
        }

        String tokenStr = token.toJsonString();
        if (tokenStr != null) {
            try {
                // Always the same key, so each database holds at most one token and a new save
                // replaces the old one.
                db.put("default_token", tokenStr, "token");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("saveTokenIntoDatabase failed!");
            }
        }
    }

    /**
     * Returns null when there is no database, the read throws, or nothing is stored under
     * primaryId.
     */
    public EventStatistics getEventStatistics(String primaryId) {
        EventStatistics statistic = null;

        if (database != null) {
            String jsonString = null;
            try {
                jsonString = database.get(primaryId, "event_statistics");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("getEventStatistics failed! " + e);
            }

            if (jsonString != null) {
                statistic = EventStatistics.fromJsonString(EventStatistics.class, jsonString);
            }
        }

        return statistic;
    }

    /**
     * Returns the leading stored entries in the order database.list gives them.
     */
    public List<DNEvent> getDnEvents(int offset) {
        List<DNEvent> events = new ArrayList<DNEvent>();
        if (database != null) {
            List<Database.Entry> all = null;
            try {
                all = database.list("", "dn_event");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (all != null) {
                for (Database.Entry entry : all) {
                    DNEvent event= DNEvent.fromJsonString(DNEvent.class, entry.value);
                    // Adds while the size is still at most offset, so at most offset + 1 events
                    // come back. For example, offset 2 keeps the first three entries and offset -1
                    // keeps none. Every entry is still parsed after the limit is reached.
                    if (events.size() <= offset) {
                        events.add(event);
                    }
                }
            }
        }
        return events;
    }

    /**
     * Scans every stored event, parsing each from JSON and keeping those whose appid matches.
     * Events that parse to null are skipped.
     */
    public List<Event> getEventsByAppIdAndStatus(String appId, int status) {
        List<Event> events = new ArrayList<Event>();

        if (database != null) {
            List<Database.Entry> all = null;
            try {
                all = database.list("", "event");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("getAllEvents failed! " + e);
            }

            if (all != null) {
                for (Database.Entry entry : all) {

                    Event event = Event.fromJsonString(Event.class, entry.value);

                    boolean belongTo = false;
                    if (event != null) {
                        belongTo = StringUtils.equals(event.appid, appId);

                        if (belongTo) {
                            // status 0 matches every event
                            if (status == 0) {
                                events.add(event);
                            } else if (status == event.reportStatus) {
                                events.add(event);
                            }
                        }
                    }
                }
            }
        }
        return events;
    }

    public void saveAppInfo(AppInfo info) {
        if (info != null && database != null) {
            // Stored as a base64 string, the form getAppInfo decodes back.
            String value = info.toBase64String();
            try {
                database.put("app_info", value, "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveDnEvent(DNEvent event) {
        if (event != null && database != null) {
            try {
                String value = event.toJsonString();
                // Keyed by event.key, so saving the same key again overwrites the entry, and
                // deleteDnEvents removes it by that key.
                database.put(event.key, value, "dn_event");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveEventStatistics(EventStatistics statistic) {
        if (database != null) {
            if (statistic != null) {
                String value = statistic.toJsonString();
                if (value != null) {
                    try {
                        // Keyed by primaryId, the key getEventStatistics reads back.
                        database.put(statistic.primaryId, value, "event_statistics");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error("updateEventStatistics failed!");
                    }
                }
            }
        }
    }

    /**
     * Writes main then backup so both copies match, letting getToken's fallback return the latest
     * token when the main copy is missing.
     */
    public void saveToken(Token token) {
        writeToken(token, database);
        if (backupDatabase != null) {
            writeToken(token, backupDatabase);
        }
    }

    public void saveInstallMark(String bundleId, String activationId) {
        if (StringUtils.isEmpty(bundleId)) {
            return;
        }
        if (database != null) {
            try {
                // A null activation id is stored as an empty string, so hasInstallMark still
                // reports the bundle as marked.
                activationId = activationId == null ? "" : activationId;
                database.put(bundleId, activationId, "app_install_mark");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void saveAppReportTime(Date date) {
        // Defaults to the current date string, replaced when a date is given.
        String value = TimeUtils.currentDateString();
        if (date != null) {
            value = TimeUtils.formatDate(date);
        }

        if (database != null) {
            try {
                database.put("inst_apps_report_at", value, "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("updateAppReportTime failed!");
            }
        }
    }

    /**
     * No try/catch here, so an exception from delete stops the loop and reaches the caller.
     * Elements must be non-null.
     */
    public void deleteDnEvents(List<DNEvent> events) {
        if (events != null && database != null){
            for (DNEvent event : events) {
                database.delete(event.key, "dn_event");
            }
        }
    }

    /**
     * Each event is stored under its primaryId, replacing any earlier copy. A failed put is logged
     * and the loop goes on. Elements must be non-null, since toJsonString is called on each.
     */
    public void saveEvents(Event[] events) {
        if (database != null) {
            if (events != null) {
                for (Event event : events) {
                    String value = event.toJsonString();
                    if (value != null) {
                        try {
                            database.put(event.primaryId, value, "event");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("updateEvents failed!");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the main database first and the backup only when the main one yields no token.
     */
    public Token getToken() {
        Token token = loadToken(database);
        if (token == null) {
            if (backupDatabase != null) {
                token = loadToken(backupDatabase);
            }
        }
        return token;
    }

    public List<Event> getReportedEvents(String appId) {
        return getEventsByAppIdAndStatus(appId, 2);
    }

    public void deleteEvents(Event[] events) {
        if (database != null) {
            if (events != null) {
                for (Event event : events) {
                    try {
                        // A failed delete is caught per event, so the remaining events are still
                        // deleted.
                        database.delete(event.primaryId, "event");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Gives the epoch (0 ms) when there is no database or no stored value. Otherwise returns
     * whatever TimeUtils.parseDate produces.
     */
    public Date getAppReportTime() {
        String value = null;

        if (database == null) {
            return new Date((long) 0);
        }

        try {
            value = database.get("inst_apps_report_at", "dam_kv");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("getAppReportTime failed!");
        }

        if (StringUtils.isEmpty(value)) {
            return new Date((long) 0);
        }

        return TimeUtils.parseDate(value);
    }

    public List<Event> getPendingEvents(String appId) {
        return getEventsByAppIdAndStatus(appId, 1);
    }

    public void deleteInstallMark(String bundleId) {
        if (StringUtils.isEmpty(bundleId)) {
            return;
        }
        if (database != null) {
            try {
                database.delete(bundleId, "app_install_mark");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAppReportedToday() {
        // A missing report time comes back as the epoch, which is not today, so this returns
        // false.
        Date date = getAppReportTime();
        if (date == null) {
            return false;
        } else {
            return TimeUtils.isToday(date);
        }
    }

    /**
     * True only on the calendar day stored by makeTodayBlocked. The next day isToday fails, so the
     * block lapses without being cleared. A missing or unparsable date gives false.
     */
    public boolean isTodayBlocked() {
        boolean ret = false;
        if (database != null) {
            String blockedDate = null;
            try {
                blockedDate = database.get("user_blocked_date", "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("getTodayIsBlocked failed");
            }

            if (StringUtils.isEmpty(blockedDate)) {
                return ret;
            }

            Date date = TimeUtils.parseDate(blockedDate);
            if (date == null) {
                return ret;
            }
            ret = TimeUtils.isToday(date);
        }
        return ret;
    }

    public boolean hasInstallMark(String bundleId) {
        boolean ret = false;

        if (StringUtils.isEmpty(bundleId)) {
            return ret;
        }
        if (database != null) {
            try {
                // True only for a non-empty bundleId that has an entry; read errors give false.
                ret = database.contains(bundleId, "app_install_mark");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public String getInstallMark(String bundleId) {
        String ret = null;
        if (StringUtils.isEmpty(bundleId)) {
            return ret;
        }
        if (database != null) {
            try {
                // Returns the stored activation id, null when absent or on error. An id saved as
                // null comes back as an empty string.
                ret = database.get(bundleId, "app_install_mark");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    public void makeTodayBlocked() {
        // Stores only the current date string, which isTodayBlocked later compares with today.
        String date = TimeUtils.currentDateString();
        if (database != null) {
            try {
                database.put("user_blocked_date", date, "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("makeTodayBlocked failed!");
            }
        }
    }

    public String getWebAgentString() {
        if (database != null) {
            try {
                // Null when unset, when the database is missing or when the read throws.
                String webAgentString = database.get("web_agent_string", "dam_kv");
                return webAgentString;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setWebAgentString(String mark) {
        // Empty values are ignored, so an existing string cannot be cleared through this setter.
        if (StringUtils.isEmpty(mark)) {
            return;
        }
        if (database != null) {
            try {
                database.put("web_agent_string", mark, "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getAppKeyString() {
        if (database != null) {
            try {
                String keyString = database.get("app_key_string", "dam_kv");
                return keyString;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setAppKeyString(String key) {
        // Empty keys are ignored, so an earlier key stays in place.
        if (StringUtils.isEmpty(key)) {
            return;
        }

        if (database != null) {
            try {
                database.put("app_key_string", key, "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Date getInstAppsUpdateTime() {
        if (database != null) {
            try {
                String time = database.get("inst_apps_update_at", "dam_kv");
                // Null when absent or empty; otherwise whatever parseDate returns.
                if (!StringUtils.isEmpty(time)) {
                    return TimeUtils.parseDate(time);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void updateInstalledApps(String apps) {
        // The timestamp is written before the list and even when apps is empty. Then
        // isInstAppsUpdatedToday turns true while the previous list is kept. If the first put
        // throws, the list is not written.
        String time = TimeUtils.currentDateString();
        if (database != null) {
            try {
                if (!StringUtils.isEmpty(time)) {
                    database.put("inst_apps_update_at", time, "dam_kv");
                }
                if (!StringUtils.isEmpty(apps)) {
                    database.put("inst_apps_list", apps, "dam_kv");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isInstAppsUpdatedToday() {
        Date date = getInstAppsUpdateTime();
        // No stored time gives false rather than an exception.
        return date != null ? TimeUtils.isToday(date) : false;

    }

    public String getInstAppsList() {
        if (database != null) {
            try {
                String apps = database.get("inst_apps_list", "dam_kv");
                // Empty stored values are reported as null, like a missing entry.
                if (!StringUtils.isEmpty(apps)) {
                    return apps;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public AppInfo getAppInfo() {
        String value = null;
        AppInfo info = null;
        if (database != null) {
            try {
                value = database.get("app_info", "dam_kv");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Decoded even when value is null because the read failed or nothing was saved by
            // saveAppInfo.
            info = AppInfo.fromBase64String(value);
        }
        return info;
    }
}
