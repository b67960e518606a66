/*
 * Static logging front end over android.util.Log. Config's setters write the shared tag and trace
 * settings. debug and info log the message as it is, while warn and error append caller stack
 * frames when methodCount is positive. Config instances only act as builders; the settings live in
 * static fields and apply to every later call.
 */
package com.teltenor.device;

import android.content.Context;
import android.util.Log;

/**
 * SDK日志，标签和调用栈深度由Config设置
 */
public class Logger {
    private static String tag = "Logger";
    private static int methodCount = 0;
    private static int methodOffset = 0;

    public static class Config {
        public Config(Context context) {
        }

        public Config setTag(String t) {
            tag = t;
            return this;
        }

        public Config setMethodCount(int count) {
            methodCount = count;
            return this;
        }

        public Config setMethodOffset(int offset) {
            methodOffset = offset;
            return this;
        }
    }

    /** 附上调用者位置：跳过methodOffset层后最多methodCount层 */
    private static String withTrace(String msg) {
        if (methodCount <= 0) {
            return msg;
        }
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // String.valueOf turns a null message into "null" instead of throwing.
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        // Frame 0 is withTrace and frame 1 is warn or error, so callers start at index 2; with
        // offset 1 and count 2, frames 3 and 4 are printed.
        int start = Math.min(2 + methodOffset, trace.length);
        for (int i = start; i < trace.length && i < start + methodCount; i++) {
            sb.append("\n    at ").append(trace[i]);
        }
        return sb.toString();
    }

    public static void debug(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(tag, withTrace(msg));
    }

    public static void error(String msg) {
        Log.e(tag, withTrace(msg));
    }
}
