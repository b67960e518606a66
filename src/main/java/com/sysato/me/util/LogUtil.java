/*
 * Singleton logger that sends each line to logcat and, when file logging is on and a directory is
 * set, appends it to a daily file. The static level methods all go through log(), which applies
 * the global enable switch, the optional shared tag and the message prefix before writing.
 * Configuration is held in the single instance, while the tag and prefix are statics. Until
 * setFileLogEnabled(true) and setLogDirectory are both called, nothing is written to disk.
 */
package com.sysato.me.util;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LogManager 背后的日志：输出到 logcat，开启文件日志后另写入日志目录下按天命名的
 * "<应用名>_yyyyMMdd.log"，文件名按日期排序即按新旧排序。未 init 前只输出到 logcat。
 */
public class LogUtil {

	/**
	 * Created eagerly, so the static logging methods work even if init is never called; appName
	 * then stays "app".
	 */
	private static LogUtil instance = new LogUtil();

	/**
	 * When this is null, each call's own tag goes to logcat unchanged.
	 */
	private static String tag = null;
	private static String messagePrefix = "";

	private boolean logEnabled = true;
	private boolean consoleLogEnabled = true;
	private boolean fileLogEnabled = false;
	private String appName = "app";
	private String logDirectory = null;

	/**
	 * Sets the file-name prefix to the package name, so files are named like
	 * "<package>_20160301.log".
	 */
	public static synchronized void init(Context context) {
		instance.appName = context.getPackageName();
	}

	public static LogUtil getInstance() {
		return instance;
	}

	public void setLogEnabled(boolean enabled) {
		this.logEnabled = enabled;
	}

	public void setConsoleLogEnabled(boolean enabled) {
		this.consoleLogEnabled = enabled;
	}

	public void setFileLogEnabled(boolean enabled) {
		this.fileLogEnabled = enabled;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * 目录须以分隔符结尾。
	 */
	public void setLogDirectory(String logDirectory) {
		// The directory is joined to the file name by plain concatenation, so without a trailing
		// separator the file lands beside the directory with the directory's last segment as a
		// name prefix.
		this.logDirectory = logDirectory;
	}

	/** 设置后所有日志都用这个 tag，原 tag 放进消息 */
	public static void setTag(String newTag) {
		tag = newTag;
	}

	public static void setMessagePrefix(String prefix) {
		// A null prefix is stored as "" so that concatenation in log() never inserts the word
		// "null".
		messagePrefix = prefix == null ? "" : prefix;
	}

	public static void verbose(String tag, String message) {
		instance.log(Log.VERBOSE, "V", tag, message);
	}

	public static void debug(String tag, String message) {
		instance.log(Log.DEBUG, "D", tag, message);
	}

	public static void info(String tag, String message) {
		instance.log(Log.INFO, "I", tag, message);
	}

	public static void warn(String tag, String message) {
		instance.log(Log.WARN, "W", tag, message);
	}

	public static void error(String tag, String message) {
		instance.log(Log.ERROR, "E", tag, message);
	}

	public static void logException(String tag, Throwable throwable) {
		StringWriter writer = new StringWriter();
		// The full stack trace, including causes, is logged as a single multi-line error message.
		throwable.printStackTrace(new PrintWriter(writer));
		instance.log(Log.ERROR, "E", tag, writer.toString());
	}

	private void log(int priority, String level, String logTag, String message) {
		if (!logEnabled) {
			return;
		}

		// The prefix goes before the message but after the original tag. For example, with
		// setTag("App") and prefix "[x] ", debug("Net", "ok") prints tag "App" and text "Net: [x]
		// ok", and the file line is "D/App: Net: [x] ok".
		String text = messagePrefix + message;
		if (tag != null) {
			text = logTag + ": " + text;
			logTag = tag;
		}

		if (consoleLogEnabled) {
			Log.println(priority, logTag, text);
		}

		if (fileLogEnabled && logDirectory != null) {
			writeToFile(level + "/" + logTag + ": " + text);
		}
	}

	/**
	 * Synchronized so lines from different threads are not interleaved within a file. Each call
	 * opens the file in append mode and closes it again, so nothing stays open between calls.
	 */
	private synchronized void writeToFile(String line) {
		// One Date is used for both the file name and the line timestamp, so a line written at
		// midnight goes into the file whose date matches its own timestamp.
		Date now = new Date();
		String fileName = appName + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log";
		FileWriter writer = null;
		try {
			writer = new FileWriter(logDirectory + fileName, true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " " + line + "\n");
		} catch (IOException e) {
			// Failures go straight to android.util.Log and not through log(), which would try the
			// file again.
			Log.w("LogUtil", "write log file failed: " + e.getMessage());
		} finally {
			IoUtils.closeQuietly(writer);
		}
	}
}
