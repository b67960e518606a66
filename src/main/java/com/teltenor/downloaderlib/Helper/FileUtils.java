/*
 * Static helpers for download files: existence checks, deletion, path joining, choosing between
 * paths and names, cleaning a file name out of URL or header text, free-space checks, unique
 * names, and making a saved file readable.
 */
package com.teltenor.downloaderlib.Helper;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    public static boolean exists(String path) {
        // Only a regular file counts; a directory at the path gives false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    /** 目录或文件名为空时返回null */
    public static String joinPath(String dir, String name) {
        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(name)) {
            return null;
        }
        return new File(dir, name).getPath();
    }

    public static String getFileName(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path).getName();
    }

    /** 第一个存在的文件，都不存在时取第二个 */
    public static String pickExisting(String first, String second) {
        return exists(first) ? first : second;
    }

    /** 有候选名时用候选名，否则保留原名 */
    public static String pickFileName(String current, String candidate) {
        return TextUtils.isEmpty(candidate) ? current : candidate;
    }

    /** 从地址或文件头取出文件名：去掉查询串、路径和引号，去掉不能做文件名的字符 */
    public static String parseFileName(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        String name = source.trim();
        if (name.contains("://")) {
            name = Uri.parse(name).getLastPathSegment();
            if (name == null) {
                return null;
            }
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Quotes are removed, and backslash, colon, star, question mark, angle brackets, bar and
        // semicolon become underscores: dir/"a:b.apk" ends as a_b.apk.
        name = name.replace("\"", "").replaceAll("[\\\\:*?<>|;]", "_").trim();
        return name.length() == 0 ? null : name;
    }

    public static boolean hasEnoughSpace(String dir, long length) {
        File folder = new File(dir);
        folder.mkdirs();
        // A length of 0 or less always passes; otherwise the usable space must be strictly greater
        // than the length.
        return length <= 0 || folder.getUsableSpace() > length;
    }

    /** 在扩展名前加(1)、(2)…直到不重名 */
    public static String makeUniquePath(String path) {
        File file = new File(path);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off the extension, so a file named .apk
        // stays whole and yields .apk(1).
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Numbering starts at 1 and the given path itself is never tried: /d/app.apk gives
        // /d/app(1).apk, or /d/app(2).apk if that exists already.
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "(" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate.getPath();
            }
        }
    }

    /** 下载好的文件要能被安装程序读取 */
    public static void handleSavedFile(File file) {
        if (file.exists()) {
            // setReadable(true, false) grants read access to all users, not only the owner, and
            // its result is ignored.
            file.setReadable(true, false);
        }
    }
}
