/*
 * Helpers for naming and placing downloads: task ids, the default download directory, file names
 * taken from a URL, and comma-separated name lists.
 */
package com.teltenor.downloaderlib.Helper;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

public class DownloadUtils {
    /** 任务号由下载地址和备用地址决定 */
    public static String generateTaskId(String url, String backupUrl) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // MD5 over the trimmed URL, a bar and the trimmed backup URL in UTF-8, written as 32
            // lowercase hex digits; a null backup hashes like an empty one, and any exception
            // returns null.
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((url.trim() + "|" + (backupUrl == null ? "" : backupUrl.trim())).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** 默认下载目录 */
    public static String getDirectory(Context context) {
        // Uses the external app-specific download folder when there is one, otherwise download
        // under internal files; the path is returned whether or not mkdirs created it.
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "download");
        }
        dir.mkdirs();
        return dir.getPath();
    }

    public static String getDirectory(Context context, String dir) {
        // An empty dir falls back to the default folder.
        return TextUtils.isEmpty(dir) ? getDirectory(context) : dir;
    }

    /** 地址中的文件名，取不到时用任务号加.apk */
    public static String getFileName(String url) {
        String name = FileUtils.parseFileName(url);
        return TextUtils.isEmpty(name) ? generateTaskId(url, null) + ".apk" : name;
    }

    /** 名单以逗号分隔，已有的名字不重复加入 */
    public static String appendFileName(String names, String name) {
        if (TextUtils.isEmpty(names)) {
            return name;
        }
        // Names are compared exactly after splitting: with a.apk,b.apk, adding b.apk returns it
        // unchanged and adding c.apk gives a.apk,b.apk,c.apk.
        return splitFileNames(names).contains(name) ? names : names + "," + name;
    }

    public static ArrayList<String> splitFileNames(String names) {
        ArrayList<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(names)) {
            // split drops trailing empty pieces, so a,b, gives [a, b].
            list.addAll(Arrays.asList(names.split(",")));
        }
        return list;
    }
}
