/*
 * Keeps download tasks in one SQLite table keyed by task_id, through a single helper instance for
 * the whole process. save writes a whole TaskInfo and replaces any row with the same id, update
 * changes only the columns it is given, and query and queryAll turn rows back into TaskInfo
 * objects through read. Every public method is synchronized on the instance, so calls from
 * different threads run one at a time.
 */
package com.teltenor.downloaderlib.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 下载任务表，每个任务号一行
 */
public class TaskStore extends SQLiteOpenHelper {
    /**
     * Some TaskInfo fields map to differently named columns: fileName is stored as
     * target_file_name and fileNames as ext_data2.
     */
    private static final String TABLE = "download_task";
    private static TaskStore instance;

    private TaskStore(Context context) {
        super(context, "dm_downloader.db", null, 1);
    }

    /**
     * Keeps the application context so the singleton does not hold an activity. The instance is
     * built once, from the first caller's context.
     */
    public static synchronized TaskStore getInstance(Context context) {
        if (instance == null) {
            instance = new TaskStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column defaults apply only to rows inserted without those columns. save always supplies
        // every column, so the defaults never apply to its rows.
        db.execSQL("CREATE TABLE " + TABLE + " (task_id TEXT PRIMARY KEY, url TEXT, backup_url TEXT, directory TEXT,"
                + " target_file_name TEXT, total_length INTEGER DEFAULT 0, downloaded_length INTEGER DEFAULT 0,"
                + " download_state INTEGER DEFAULT 0, task_error_type INTEGER DEFAULT 0, allow_celldata INTEGER DEFAULT 1,"
                + " ext_data2 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * CONFLICT_REPLACE deletes any existing row with the same task_id before inserting, so a save
     * fully overwrites it. The result is the new row id, or -1 on failure.
     */
    public synchronized long save(TaskInfo task) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", task.taskId);
        cv.put("url", task.url);
        cv.put("backup_url", task.backupUrl);
        cv.put("directory", task.directory);
        cv.put("target_file_name", task.fileName);
        cv.put("total_length", task.contentLength);
        cv.put("downloaded_length", task.writtenBytes);
        cv.put("download_state", task.state.getValue());
        cv.put("task_error_type", task.errorType);
        cv.put("allow_celldata", task.allowCellular);
        cv.put("ext_data2", task.fileNames);
        return getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 按task_id更新给出的列；返回更新的行数，出错时为-1 */
    public synchronized long update(ContentValues values) {
        // Works on a copy so the caller's values keep their task_id. The id moves from the values
        // into the WHERE argument, so it is matched on but never written.
        ContentValues cv = new ContentValues(values);
        String taskId = cv.getAsString("task_id");
        cv.remove("task_id");
        try {
            return getWritableDatabase().update(TABLE, cv, "task_id = ?", new String[] {taskId});
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized TaskInfo query(String taskId) {
        // task_id is the primary key, so at most one row matches. The result is null when none
        // does.
        Cursor c = getReadableDatabase().query(TABLE, null, "task_id = ?", new String[] {taskId}, null, null, null);
        try {
            return c.moveToFirst() ? read(c) : null;
        } finally {
            c.close();
        }
    }

    /** 尚未完成（未完成下载且未取消）的任务 */
    public synchronized ArrayList<TaskInfo> queryAll() {
        ArrayList<TaskInfo> tasks = new ArrayList<TaskInfo>();
        // Skips only completed (6) and cancelled (7) rows. Every other state, including paused and
        // failed, is returned.
        Cursor c = getReadableDatabase().query(TABLE, null, "download_state NOT IN (?, ?)",
                new String[] {"" + TaskInfo.TaskState.StoreTaskStateCompleted.getValue(),
                        "" + TaskInfo.TaskState.StoreTaskStateCancelled.getValue()}, null, null, null);
        try {
            while (c.moveToNext()) {
                tasks.add(read(c));
            }
        } finally {
            c.close();
        }
        return tasks;
    }

    /**
     * Looks up each column by name, so the column order in the table does not matter. An unknown
     * state code becomes StoreTaskStateDefault through TaskState.of.
     */
    private static TaskInfo read(Cursor c) {
        TaskInfo t = new TaskInfo();
        t.taskId = c.getString(c.getColumnIndex("task_id"));
        t.url = c.getString(c.getColumnIndex("url"));
        t.backupUrl = c.getString(c.getColumnIndex("backup_url"));
        t.directory = c.getString(c.getColumnIndex("directory"));
        t.fileName = c.getString(c.getColumnIndex("target_file_name"));
        t.contentLength = c.getLong(c.getColumnIndex("total_length"));
        t.writtenBytes = c.getLong(c.getColumnIndex("downloaded_length"));
        t.state = TaskInfo.TaskState.of(c.getInt(c.getColumnIndex("download_state")));
        t.errorType = c.getInt(c.getColumnIndex("task_error_type"));
        t.allowCellular = c.getInt(c.getColumnIndex("allow_celldata"));
        t.fileNames = c.getString(c.getColumnIndex("ext_data2"));
        return t;
    }
}
