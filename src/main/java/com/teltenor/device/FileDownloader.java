/*
 * Fetches a file in one of two ways: hand the URI to whatever app can view it, or queue it with
 * the system download manager into the public Downloads folder. Failures are logged rather than
 * thrown. The queued variant always reports back through its callback, with -1 when nothing was
 * queued.
 */
package com.teltenor.device;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

/**
 * 通过系统DownloadManager下载文件
 */
public class FileDownloader {
    public interface DownloadCallback {
        /** downloadId为-1表示未能加入下载 */
        void onComplete(long downloadId);
    }

    /** 无法使用下载目录时交给浏览器打开 */
    public static void download(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no matching activity, startActivity throws; the exception is logged and
            // swallowed.
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("No activity can open " + uri);
        }
    }

    public static void download(Context context, String url, String title, DownloadCallback callback) {
        // The id stays -1 if any step before enqueue throws.
        long id = -1;
        try {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(title);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is named from the title plus ".apk", so a title "game" lands as
            // Downloads/game.apk.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + ".apk");
            id = manager.enqueue(request);
        } catch (Exception e) {
            Logger.error("Enqueue download " + url + " failed: " + e);
        }
        // The callback runs after the attempt whether it succeeded or not.
        if (callback != null) {
            callback.onComplete(id);
        }
    }
}
