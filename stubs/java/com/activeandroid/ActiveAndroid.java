// Stands in for ActiveAndroid (unserved ORM library): one SQLiteDatabase holding the tables of the configured models.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
	private static SQLiteOpenHelper sHelper;
	private static SQLiteDatabase sDatabase;

	private ActiveAndroid() {
	}

	/**
	 * loggingEnabled is ignored here, unlike ActiveAndroid, where it switches the library's
	 * logging.
	 */
	public static synchronized void initialize(final Configuration configuration, boolean loggingEnabled) {
		if (sDatabase != null) {
			return;
		}
		sHelper = new SQLiteOpenHelper(configuration.context, configuration.databaseName, null,
				configuration.databaseVersion) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			// An upgrade runs no migration scripts here, unlike ActiveAndroid, which runs those it
			// finds in the app's assets.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		sDatabase = sHelper.getWritableDatabase();
		// Tables of the configured models that the file lacks are made on every open.
		for (Class<? extends Model> type : configuration.modelClasses) {
			sDatabase.execSQL(TableInfo.get(type).createSql());
		}
	}

	public static synchronized void dispose() {
		if (sHelper != null) {
			sHelper.close();
		}
		sHelper = null;
		sDatabase = null;
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (sDatabase == null) {
			throw new IllegalStateException("ActiveAndroid is not initialized");
		}
		return sDatabase;
	}

	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}

	public static void setTransactionSuccessful() {
		getDatabase().setTransactionSuccessful();
	}

	public static void endTransaction() {
		getDatabase().endTransaction();
	}

	public static void execSQL(String sql) {
		getDatabase().execSQL(sql);
	}
}
