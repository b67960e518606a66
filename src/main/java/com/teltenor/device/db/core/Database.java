/*
 * Keeps string pairs in SQLite tables with two text columns, k as primary key and v. Each call
 * names its table, so one Database serves many tables. createTable must have run for a table
 * before the other methods use it.
 */
package com.teltenor.device.db.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 键值表：每张表两列 k（主键）、v
 */
public class Database {
    public static class Entry {
        public String key;
        public String value;
    }

    private final SQLiteDatabase db;

    public Database(SQLiteDatabase db) {
        this.db = db;
    }

    public void createTable(String table) {
        // IF NOT EXISTS makes repeated calls harmless; the table name is placed in the SQL text
        // itself, unlike keys, which are bound as arguments.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (k TEXT PRIMARY KEY, v TEXT)");
    }

    public void put(String key, String value, String table) {
        ContentValues values = new ContentValues();
        values.put("k", key);
        values.put("v", value);
        // CONFLICT_REPLACE removes any row with the same k and inserts the new one, so put both
        // adds and overwrites.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 不存在时返回null */
    public String get(String key, String table) {
        Cursor c = db.query(table, new String[] {"v"}, "k = ?", new String[] {key}, null, null, null);
        try {
            // A stored null v also comes back as null, so get cannot tell a null value from a
            // missing key; contains can.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public boolean contains(String key, String table) {
        Cursor c = db.query(table, new String[] {"k"}, "k = ?", new String[] {key}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public void delete(String key, String table) {
        db.delete(table, "k = ?", new String[] {key});
    }

    /** 键以prefix开头的所有记录，按键排序 */
    public List<Entry> list(String prefix, String table) {
        List<Entry> entries = new ArrayList<Entry>();
        // Backslash, percent and underscore in the prefix are escaped so they match only
        // themselves: prefix a_b becomes a\_b% and does not match axb1. SQLite LIKE ignores ASCII
        // case, so prefix A also matches a1.
        Cursor c = db.query(table, new String[] {"k", "v"}, "k LIKE ? ESCAPE '\\'",
                new String[] {prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"},
                null, null, "k");
        try {
            while (c.moveToNext()) {
                Entry e = new Entry();
                e.key = c.getString(0);
                e.value = c.getString(1);
                entries.add(e);
            }
        } finally {
            c.close();
        }
        return entries;
    }
}
