// Stands in for ActiveAndroid's From (unserved library): the clauses of a query; values are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {
	private final TableInfo table;
	private final boolean delete;
	private final String columns;
	private final StringBuilder where = new StringBuilder();
	private final List<Object> arguments = new ArrayList<Object>();
	private String groupBy;
	private String orderBy;
	private String limit;

	From(Class<? extends Model> type, boolean delete, String columns) {
		this.table = TableInfo.get(type);
		this.delete = delete;
		this.columns = columns;
	}

	/** A second where joins the first with AND, like and. */
	public From where(String clause, Object... args) {
		if (where.length() > 0) {
			where.append(" AND ");
		}
		where.append('(').append(clause).append(')');
		if (args != null) {
			for (Object arg : args) {
				arguments.add(bindable(arg));
			}
		}
		return this;
	}

	public From and(String clause, Object... args) {
		return where(clause, args);
	}

	public From groupBy(String groupBy) {
		this.groupBy = groupBy;
		return this;
	}

	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public From limit(int limit) {
		this.limit = String.valueOf(limit);
		return this;
	}

	private String toSql() {
		StringBuilder sql = new StringBuilder(delete ? "DELETE FROM \"" : "SELECT " + columns + " FROM \"")
				.append(table.getTableName()).append('"');
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		if (groupBy != null) {
			sql.append(" GROUP BY ").append(groupBy);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}
		return sql.toString();
	}

	private static Object bindable(Object arg) {
		if (arg instanceof Model) {
			return ((Model) arg).getId();
		}
		if (arg instanceof Boolean) {
			return ((Boolean) arg) ? 1L : 0L;
		}
		return arg;
	}

	/** Rows of a SELECT (an empty list when none match); null for a DELETE, which runs here. */
	public <T extends Model> List<T> execute() {
		final Object[] args = arguments.toArray();
		if (delete) {
			ActiveAndroid.getDatabase().execSQL(toSql(), args);
			return null;
		}
		List<T> rows = new ArrayList<T>();
		Cursor cursor = ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				// Integers bind as INTEGER and other numbers as REAL, where the library turns
				// every argument into a string for rawQuery, which can change how SQLite compares
				// them.
				for (int i = 0; i < args.length; i++) {
					Object arg = args[i];
					if (arg == null) {
						query.bindNull(i + 1);
					} else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
						query.bindLong(i + 1, ((Number) arg).longValue());
					} else if (arg instanceof Number) {
						query.bindDouble(i + 1, ((Number) arg).doubleValue());
					} else {
						query.bindString(i + 1, arg.toString());
					}
				}
				return new SQLiteCursor(driver, editTable, query);
			}
		}, toSql(), null, null);
		try {
			while (cursor.moveToNext()) {
				rows.add(table.<T>load(cursor));
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/** The first row, or null when none matches. */
	public <T extends Model> T executeSingle() {
		if (!delete) {
			limit(1);
		}
		List<T> rows = execute();
		return rows == null || rows.isEmpty() ? null : rows.get(0);
	}
}
