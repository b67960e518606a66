package com.sysato.me.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 本地文件工具：存在判断、创建、复制、大小、MD5、媒体类型和 file:// 地址。
 */
public class FileUtils {

	public static boolean isFileExists(String path) {
		// This is true only for a regular file; a directory path returns false.
		return !TextUtils.isEmpty(path) && new File(path).isFile();
	}

	/**
	 * 本地已存在的文件路径（不是网络地址）。
	 */
	public static boolean isLocalFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		} else if (path.contains("://")) {
			return false;
		}
		return new File(path).isFile();
	}

	public static boolean createDirectory(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File dir = new File(path);
		// An existing directory counts as success, so repeated calls are harmless.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * 建好上级目录和空文件；已存在时直接返回。失败返回 null。
	 */
	public static File createFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(path);
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				// The result of mkdirs is ignored. If the parent still does not exist,
				// createNewFile throws IOException, which is caught and turned into a null return.
				parent.mkdirs();
			}
			if (file.isFile() || file.createNewFile()) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean deleteFile(File file) {
		return file != null && file.delete();
	}

	public static long getFileSize(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		// File.length returns 0 for a path that does not exist, so a missing file and an empty
		// file give the same result.
		return new File(path).length();
	}

	/**
	 * 复制到 dirPath 下并命名为 fileName，目录不存在时先创建。
	 */
	public static boolean copyFile(String srcPath, String dirPath, String fileName) {
		if (!isFileExists(srcPath) || !createDirectory(dirPath)) {
			return false;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			// FileOutputStream truncates an existing target, so a file of the same name in dirPath
			// is overwritten.
			out = new FileOutputStream(new File(dirPath, fileName));
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * 以原文件名复制到 dirPath 下。
	 */
	public static boolean copyToDirectory(String srcPath, String dirPath) {
		if (TextUtils.isEmpty(srcPath)) {
			return false;
		}
		return copyFile(srcPath, dirPath, new File(srcPath).getName());
	}

	/**
	 * 文件内容的 MD5，32 位小写十六进制；读取失败返回 null。
	 */
	public static String getMd5(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				digest.update(buffer, 0, count);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm for every Java platform, so a missing provider is
			// treated as a programming error and not reported as null.
			throw new RuntimeException(e);
		} finally {
			IoUtils.closeQuietly(in);
		}
	}

	/**
	 * 密码、验证码等只以此形式发给服务器：UTF-8 字节的 MD5，32 位小写十六进制。
	 */
	public static String encrypt(String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The text is hashed as UTF-8 bytes, so the result matches a server that computes the
			// MD5 of the same text encoded as UTF-8.
			return toHex(digest.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff stops sign extension, so byte -1 becomes "ff" instead of
			// "ffffffff". Every byte gives exactly two digits, so 16 digest bytes make 32
			// characters.
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}

	/**
	 * 按扩展名取 MIME 类型，如 "image/jpeg"；未知时为 "application/octet-stream"。
	 */
	public static String getMediaType(String path) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(path);
		// When the URL helper returns no extension for a path, the text after the last dot is used
		// instead.
		if (TextUtils.isEmpty(extension) && path != null && path.lastIndexOf('.') >= 0) {
			extension = path.substring(path.lastIndexOf('.') + 1);
		}
		if (!TextUtils.isEmpty(extension)) {
			// The extension is lowercased before lookup, so "photo.JPG" resolves through "jpg" to
			// "image/jpeg".
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		return type == null ? "application/octet-stream" : type;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 外部存储至少还有 megabytes MB 可用空间。
	 */
	public static boolean hasFreeSpace(int megabytes) {
		if (!isExternalStorageAvailable()) {
			return false;
		}
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long available = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		// The multiplication is done in long: 4096 MB is 4294967296 bytes, which would overflow
		// int arithmetic.
		return available >= megabytes * 1024L * 1024L;
	}

	/**
	 * 本地路径转为图片加载用的 "file://" 地址；已带协议的地址原样返回。
	 */
	public static String toFileUri(String path) {
		if (TextUtils.isEmpty(path) || path.contains("://")) {
			return path;
		}
		return "file://" + path;
	}
}
