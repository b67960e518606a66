// Part of the ActiveAndroid stand-in (unserved library): table, id and columns read from a model's annotations.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableInfo {
	private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

	private final Class<? extends Model> type;
	private final String tableName;
	private final String idName;
	private final List<Field> fields = new ArrayList<Field>();
	private final List<String> columns = new ArrayList<String>();

	private TableInfo(Class<? extends Model> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		if (table == null) {
			throw new IllegalArgumentException(type.getName() + " has no @Table");
		}
		tableName = table.name();
		idName = table.id();
		for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				Column column = field.getAnnotation(Column.class);
				if (column != null) {
					field.setAccessible(true);
					fields.add(field);
					columns.add(column.name().length() > 0 ? column.name() : field.getName());
				}
			}
		}
	}

	public static synchronized TableInfo get(Class<? extends Model> type) {
		TableInfo info = CACHE.get(type);
		if (info == null) {
			info = new TableInfo(type);
			CACHE.put(type, info);
		}
		return info;
	}

	public String getTableName() {
		return tableName;
	}

	public String getIdName() {
		return idName;
	}

	String createSql() {
		// Only column names and types reach the table here; ActiveAndroid also writes a column's
		// constraints, such as not null, unique or a foreign key, into it.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName)
				.append("\" (\"").append(idName).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (int i = 0; i < fields.size(); i++) {
			sql.append(", \"").append(columns.get(i)).append("\" ").append(sqlType(fields.get(i).getType()));
		}
		return sql.append(")").toString();
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	ContentValues toValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < fields.size(); i++) {
				Object value = fields.get(i).get(model);
				String column = columns.get(i);
				if (value == null) {
					values.putNull(column);
				} else if (value instanceof Model) {
					values.put(column, ((Model) value).getId());
				} else if (value instanceof Boolean) {
					values.put(column, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Integer || value instanceof Long || value instanceof Short
						|| value instanceof Byte) {
					values.put(column, ((Number) value).longValue());
				} else if (value instanceof Number) {
					values.put(column, ((Number) value).doubleValue());
				} else {
					// A type with no case here, such as an enum or a Date, is saved as its
					// toString text and fails on load, where ActiveAndroid supports such types.
					values.put(column, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	/** Builds a model from the cursor's current row; a Model column is read back by its row id. */
	@SuppressWarnings("unchecked")
	public <T extends Model> T load(Cursor cursor) {
		try {
			Constructor<? extends Model> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			// Every load builds a new instance here; ActiveAndroid instead returns the entity it
			// has already cached for that id.
			T model = (T) constructor.newInstance();
			model.setId(cursor.getLong(cursor.getColumnIndexOrThrow(idName)));
			for (int i = 0; i < fields.size(); i++) {
				int index = cursor.getColumnIndex(columns.get(i));
				if (index < 0) {
					continue;
				}
				Field field = fields.get(i);
				Class<?> t = field.getType();
				if (cursor.isNull(index)) {
					if (!t.isPrimitive()) {
						field.set(model, null);
					}
					continue;
				}
				Object value;
				if (t == String.class) {
					value = cursor.getString(index);
				} else if (t == Long.class || t == long.class) {
					value = cursor.getLong(index);
				} else if (t == Integer.class || t == int.class) {
					value = cursor.getInt(index);
				} else if (t == Boolean.class || t == boolean.class) {
					value = cursor.getInt(index) != 0;
				} else if (t == Double.class || t == double.class) {
					value = cursor.getDouble(index);
				} else if (t == Float.class || t == float.class) {
					value = cursor.getFloat(index);
				} else if (Model.class.isAssignableFrom(t)) {
					value = Model.load((Class<? extends Model>) t, cursor.getLong(index));
				} else {
					throw new IllegalStateException("Unsupported column type " + t.getName());
				}
				field.set(model, value);
			}
			return model;
		} catch (Exception e) {
			throw new RuntimeException("Cannot load " + type.getName(), e);
		}
	}
}
