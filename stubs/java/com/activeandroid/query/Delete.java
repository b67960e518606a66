// Stands in for ActiveAndroid's Delete (unserved library): starts a DELETE of rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
	public From from(Class<? extends Model> table) {
		return new From(table, true, null);
	}
}
