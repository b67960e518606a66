// Stands in for ActiveAndroid's Model (unserved library): a row of a @Table class, saved and deleted by its id.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.query.Select;

public abstract class Model {
	private Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	final void setId(Long id) {
		mId = id;
	}

	/** Inserts the row on the first save and updates it afterwards; returns its id. */
	public final Long save() {
		TableInfo info = TableInfo.get(getClass());
		SQLiteDatabase db = ActiveAndroid.getDatabase();
		if (mId == null) {
			// insertOrThrow throws when the insert fails, where ActiveAndroid's save calls insert
			// and keeps its -1 as the id.
			mId = db.insertOrThrow("\"" + info.getTableName() + "\"", null, info.toValues(this));
		} else {
			db.update("\"" + info.getTableName() + "\"", info.toValues(this), "\"" + info.getIdName() + "\" = ?",
					new String[] { String.valueOf(mId) });
		}
		return mId;
	}

	public final void delete() {
		if (mId == null) {
			return;
		}
		TableInfo info = TableInfo.get(getClass());
		ActiveAndroid.getDatabase().delete("\"" + info.getTableName() + "\"", "\"" + info.getIdName() + "\" = ?",
				new String[] { String.valueOf(mId) });
		mId = null;
	}

	static <T extends Model> T load(Class<T> type, long id) {
		return new Select().from(type).where("\"" + TableInfo.get(type).getIdName() + "\" = ?", id).executeSingle();
	}
}
