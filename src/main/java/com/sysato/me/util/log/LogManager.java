/*
 * A static front for LogUtil. init configures it once per process: console logging is always on,
 * and file logging is on only when external storage is available and a log path is set.
 * deleteOldLogs trims the log directory, and the other methods pass their calls straight through.
 * deleteOldLogs depends on init having stored the directory first.
 */
package com.sysato.me.util.log;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

public final class LogManager {

	private static final int MAX_LOG_COUNT = 20;
	
	private static boolean initialized = false;
	private static String logDirectory = null;

	public static synchronized void init(Context context) {
		// The flag together with synchronized means repeated or concurrent calls configure LogUtil
		// only once.
		if (!initialized) {
			LogUtil.init(context);
			LogUtil.getInstance().setLogEnabled(true);
			LogUtil.getInstance().setConsoleLogEnabled(true);
			LogUtil.getInstance().setAppName("ExampleApp");
			
			logDirectory = WooApplication.getInstance().getLogPath();
			// 判断当前外部存储状态
			if (FileUtils.isExternalStorageAvailable() && !TextUtils.isEmpty(logDirectory)) {
				LogUtil.getInstance().setLogDirectory(logDirectory);
				LogUtil.getInstance().setFileLogEnabled(true);
			} else {
				LogUtil.getInstance().setFileLogEnabled(false);
			}

			initialized = true;
		}
	}

	public static void deleteOldLogs() {
		LogManager.info("Logger", "clearLogHistory");
		if (TextUtils.isEmpty(logDirectory))
			return;

		File logDir = new File(logDirectory);
		String[] logFiles = logDir.list();
		// The threshold counts every entry in the directory, not only .log files. For example,
		// with 25 entries of which 18 are .log files, the method goes on but deletes nothing.
		if (logFiles == null || logFiles.length <= MAX_LOG_COUNT) {
			return;
		}

		ArrayList<String> files = new ArrayList<String>();
		for (String file : logFiles) {
			files.add(file);
		}

		// Deletion starts from the lowest names in this lexicographic order: 23 .log files lose
		// the first three names.
		Collections.sort(files);

		LinkedList<File> oldFiles = new LinkedList<File>();

		for (String fileName : files) {
			if (fileName.endsWith(".log")) {
				// Names are appended directly, so logDirectory must end with a path separator.
				String filePath = logDirectory + fileName;
				oldFiles.add(new File(filePath));
			}
		}

		while (oldFiles.size() > MAX_LOG_COUNT) {
			boolean deleted = FileUtils.deleteFile(oldFiles.getFirst());
			LogManager.info("Logger", "delete " + oldFiles.getFirst().getName()
					+ (deleted ? " successfully." : " abortively."));
			if (deleted) {
				oldFiles.removeFirst();
			} else {
				// Stop instead of retrying the same undeletable file forever
				break;
			}
		}
	}

	/**
	 * This and the methods below forward their arguments unchanged to the matching LogUtil call.
	 */
	public static void info(String tag, String message) {
		LogUtil.info(tag, message);
	}

	public static void error(String tag, String message) {
		LogUtil.error(tag, message);
	}

	public static void debug(String tag, String message) {
		LogUtil.debug(tag, message);
	}

	public static void warn(String tag, String message) {
		LogUtil.warn(tag, message);
	}

	public static void verbose(String tag, String message) {
		LogUtil.verbose(tag, message);
	}

	public static void setTag(String tag) {
		LogUtil.setTag(tag);
	}

	public static void setMessagePrefix(String prefix) {
		LogUtil.setMessagePrefix(prefix);
	}

	public static void logException(String tag, Throwable throwable) {
		LogUtil.logException(tag, throwable);
	}
}
