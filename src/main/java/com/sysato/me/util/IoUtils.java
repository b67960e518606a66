/*
 * Closes any Closeable while ignoring null and swallowing IOException, so it can be used freely in
 * finally blocks.
 */
package com.sysato.me.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * 关闭流时忽略 null 和关闭异常。
 */
public class IoUtils {

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// 关闭失败不影响调用者
			}
		}
	}
}
