/*
 * Opens or creates a SQLite database and wraps it in Database, either by name in the app's private
 * database directory or as the file dir/name at any other location.
 */
package com.teltenor.device.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.teltenor.device.db.core.Database;

import java.io.File;

public class DatabaseHelper {
    /** 应用私有数据库目录下的库 */
    public static Database open(Context context, String name) {
        return new Database(context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null));
    }

    /** 指定目录下的库（如SD卡上的备份） */
    public static Database open(Context context, String dir, String name) {
        return new Database(SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null));
    }
}
