/*
 * Writes a woozai.db by hand with the old woo_user and woo_message tables and one row in each,
 * then runs DatabaseManager.init followed by migrate. The test checks that both rows can be read
 * through UserInfoDao and MessageDao afterwards, and that a second migrate adds no duplicate.
 * After dispose it opens the file directly to confirm the old tables are still there but empty.
 * The file has to exist before init, which is why it is written and closed first.
 */
package com.sysato.me.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sysato.me.chat.message.TextContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An existing woozai.db with version 1 rows: init registers the old tables, migrate moves their
 * rows into the current ones and empties them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseMigrateTest {

    @After
    public void close() {
        // Also runs after the test's own dispose, so a second dispose must not throw for the test
        // to pass.
        DatabaseManager.dispose();
    }

    @Test
    public void migrateMovesVersionOneRowsOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // Creates the databases directory before opening the file, since the directory may not
        // exist yet.
        context.getDatabasePath("woozai.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("woozai.db"), null);
        old.execSQL("CREATE TABLE woo_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, nick_name TEXT, gender TEXT)");
        // gender is stored as the text 1, and the migrated user reads it back as the int 1, so
        // migration converts it.
        old.execSQL("INSERT INTO woo_user (user_id, nick_name, gender) VALUES (?, ?, ?)", new Object[] { 42L, "老用户", "1" });
        old.execSQL("CREATE TABLE woo_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, owner_id INTEGER, msg_id TEXT, status INTEGER,"
                + " type INTEGER, content_type INTEGER, send_time TEXT, text TEXT, group_id INTEGER, peer_id INTEGER, thread_id INTEGER)");
        // owner_id 1 and peer 42 tie the message to the old user. msg_id old-1 is the id
        // loadMessage looks up after migrating.
        old.execSQL("INSERT INTO woo_message (owner_id, msg_id, status, type, content_type, send_time, text, peer_id, thread_id)"
                + " VALUES (1, 'old-1', 5, 0, 0, '2015-05-05T05:05:05Z', '旧消息', 42, 42)");
        old.close();

        DatabaseManager.init(context);
        DatabaseManager.migrate();

        assertEquals("老用户", UserInfoDao.getUserInfo(42).getNickName());
        assertEquals(1, UserInfoDao.getUserInfo(42).getGender());
        assertEquals("旧消息", ((TextContent) MessageDao.loadMessage(1, "old-1").getContent()).getText());
        // The second migrate finds the old tables already emptied, so the user count stays at one.
        DatabaseManager.migrate();
        assertEquals(1, UserInfoDao.getAllUserInfos().size());
        // Disposed before the file is reopened directly, so the plain connection reads it only
        // after the manager has let it go.
        DatabaseManager.dispose();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("woozai.db").getPath(), null, 0);
        // queryNumEntries would throw if a table were gone, so a 0 here means the table still
        // exists and holds no rows.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "woo_user"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "woo_message"));
        db.close();
    }
}
