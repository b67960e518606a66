// Stands in for ActiveAndroid's Configuration (unserved library): database file, version and model classes.
package com.activeandroid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Configuration {
	final Context context;
	final String databaseName;
	final int databaseVersion;
	final List<Class<? extends Model>> modelClasses;

	private Configuration(Builder builder) {
		context = builder.context;
		databaseName = builder.databaseName;
		databaseVersion = builder.databaseVersion;
		modelClasses = builder.modelClasses;
	}

	/**
	 * Name, version and models come only from these setters; ActiveAndroid also reads them from
	 * the manifest and scans the app for models.
	 */
	public static class Builder {
		private final Context context;
		private String databaseName = "Application.db";
		private int databaseVersion = 1;
		private List<Class<? extends Model>> modelClasses = new ArrayList<Class<? extends Model>>();

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder setDatabaseName(String databaseName) {
			this.databaseName = databaseName;
			return this;
		}

		public Builder setDatabaseVersion(int databaseVersion) {
			this.databaseVersion = databaseVersion;
			return this;
		}

		public Builder setModelClasses(Class<? extends Model>... classes) {
			modelClasses = new ArrayList<Class<? extends Model>>(Arrays.asList(classes));
			return this;
		}

		public Configuration create() {
			return new Configuration(this);
		}
	}
}
