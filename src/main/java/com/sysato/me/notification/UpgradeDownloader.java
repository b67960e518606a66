/*
 * Downloads an upgrade APK through the system DownloadManager and reports progress by broadcasting
 * UPGRADE_STATUS intents keyed by download id. The extra_status value is 1 right after enqueueing,
 * 2 while running with a percent, 3 on failure with a reason, and 4 on success. startDownload
 * enqueues the request, stores its id in the shared downloadId field, and registers a
 * DownloadObserver on the download's local URI so that row changes drive those broadcasts; a
 * completion receiver then unregisters that observer. installDownloadedApk later looks up the file
 * by id, accepts it only when its signing certificates equal the installed app's, and starts an
 * ACTION_VIEW activity for it. checkUpgrade simply delegates to SystemManager.
 */
package com.sysato.me.notification;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.model.response.UpgradeVersion;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.MessageDispatcher;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeDownloader extends MessageDispatcher {

    private static final String TAG = UpgradeDownloader.class.getSimpleName();
    private static UpgradeDownloader instance = null;

    /**
     * Id of the most recent enqueued download. A second startDownload overwrites it, and both the
     * completion receiver and the observer's broadcasts read this field at the time they run.
     */
    private long downloadId;
    /**
     * The observer from the latest startDownload that found its row. The completion receiver
     * unregisters whichever observer this field holds when the broadcast arrives.
     */
    private DownloadObserver observer;

    public static UpgradeDownloader getInstance() {
        if (instance == null) {
            instance = new UpgradeDownloader();
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    private UpgradeDownloader() {}

    public void checkUpgrade(boolean silent) {
        SystemManager.getInstance().checkUpgrade(silent);
    }

    /**
     * Only the DEFAULT and ENABLED states of the downloads provider count as usable; any disabled
     * state makes startDownload return -2.
     */
    private boolean isDownloadManagerEnabled() {
        int enabled = context.getPackageManager().getApplicationEnabledSetting(
                "com.android.providers.downloads");
        return enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * 开始下载
     * @param versionInfo 版本信息
     * @return 下载ID
     */
    public long startDownload(UpgradeVersion versionInfo) {

        // Return convention: -1 when there is no URL, -2 when the download manager is disabled,
        // otherwise the id returned by enqueue.
        if (TextUtils.isEmpty(versionInfo.getUpdate_url())) {
            LogManager.info(TAG, "Can not update without update url.");
            return -1;
        }

        if (!isDownloadManagerEnabled()) {
            LogManager.verbose(TAG, "Download manager isn't available!");
            return -2;
        }

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(versionInfo.getUpdate_url());
        DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
        // The system notification stays visible while downloading and after completion.
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = downloadManager.enqueue(downloadRequest);

        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The receiver compares against the field's value at receive time, and its only action is
        // to stop the content observer. Status 4 comes from the observer, not from this receiver.
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long dlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == dlId) {
                    UpgradeDownloader.this.context.getContentResolver()
                            .unregisterContentObserver(observer);
                }
            }
        };
        context.registerReceiver(downloadReceiver, downloadFilter);

        // 下载状态改变时触发的广播
        Intent intent = new Intent("com.sysato.meUpgradeManager.UPGRADE_STATUS");
        intent.putExtra("extra_download_id", downloadId);
        intent.putExtra("extra_status", 1);
        context.sendBroadcast(intent);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        // The observer is registered only when the query returns a row. It watches the download's
        // local URI with descendants included.
        if (cursor.moveToFirst()) {
            String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

            observer = new DownloadObserver(downloadId);
            context.getContentResolver().registerContentObserver(
                    Uri.parse(localUri), true, observer);
        }

        return downloadId;
    }

    /**
     * 安装下载的APK文件
     * @param downloadId 下载ID
     */
    public boolean installDownloadedApk(long downloadId) {
        // Returns false when no row exists for the id, when the local filename is empty, or when
        // signatures differ. It returns true once the install activity has been started.
        DownloadManager downloadManager =
                (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        if (cursor.moveToFirst()) {
            String apkPath = cursor.getString(
                    cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

            if (TextUtils.isEmpty(apkPath)) {
                return false;
            }

            LogManager.info(TAG, apkPath);

            // The certificate check happens before any install intent is built, so a mismatched
            // APK is never handed to the installer.
            if (!hasSameSignature(apkPath)) {
                LogManager.info(TAG, "Downloaded apk signature does not match the installed app.");
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the context is the application context, which is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);

            return true;
        } else {
            return false;
        }


    }

    /**
     * Compares the archive's signatures with the installed package's as sets, so order and
     * duplicates are ignored: archive [A] against installed [A] matches, while [A, B] against [A]
     * does not. Missing archive info, an empty signature array or a missing own package all return
     * false.
     */
    private boolean hasSameSignature(String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo ownInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return ownInfo.signatures != null
                    && new HashSet<Signature>(Arrays.asList(ownInfo.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Reacts to changes on the download's content URI by re-querying the row for its own id. The
     * Handler built in the constructor binds callbacks to the constructing thread's looper.
     */
    private class DownloadObserver extends ContentObserver {

        private long downloadId;

        public DownloadObserver(long downloadId) {
            super(new Handler());

            this.downloadId = downloadId;
        }

        @Override
        public void onChange(boolean selfChange) {

            DownloadManager downloadManager =
                    (DownloadManager)UpgradeDownloader.this.context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);

            // A paused download is only logged; no broadcast is sent for it.
            if (cursor.moveToFirst()) {

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                LogManager.info(TAG, "Status: " + status);

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        LogManager.info(TAG, "STATUS_PAUSED: " + reason);
                        break;

                    case DownloadManager.STATUS_FAILED:
                        int failedReason =
                                cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        LogManager.info(TAG, "STATUS_FAILED: " + failedReason);

                        // Status 3 carries the DownloadManager failure reason as extra_error.
                        Intent failedIntent = new Intent("com.sysato.meUpgradeManager.UPGRADE_STATUS");
                        failedIntent.putExtra("extra_download_id", UpgradeDownloader.this.downloadId);
                        failedIntent.putExtra("extra_status", 3);
                        failedIntent.putExtra("extra_error", failedReason);
                        UpgradeDownloader.this.context.sendBroadcast(failedIntent);

                        break;

                    case DownloadManager.STATUS_RUNNING:
                        int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        long size = cursor.getLong(sizeIndex);
                        long total = cursor.getLong(totalIndex);

                        Intent intent = new Intent("com.sysato.meUpgradeManager.UPGRADE_STATUS");
                        intent.putExtra("extra_download_id", UpgradeDownloader.this.downloadId);
                        intent.putExtra("extra_status", 2);

                        // Percent stays 0 when the total is unknown or non-positive, when nothing
                        // has arrived yet, or when size exceeds total. For example, 2,500,000 of
                        // 10,000,000 bytes gives 100 * 2,500,000 / 10,000,000 = 25. The product is
                        // computed in long, so large files do not overflow before the division.
                        int result = 0;
                        if (total > 0 && size > 0 && size <= total) {
                            result = size == total ? 100 : (int)(100 * size / total);
                        }
                        LogManager.info(TAG, "size: " + size + "/" + total);
                        intent.putExtra("extra_percent", result);
                        UpgradeDownloader.this.context.sendBroadcast(intent);

                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        // Status 4 is sent whenever a change notification finds the row
                        // successful, so it can repeat if further changes arrive.
                        Intent completedIntent = new Intent("com.sysato.meUpgradeManager.UPGRADE_STATUS");
                        completedIntent.putExtra("extra_download_id", UpgradeDownloader.this.downloadId);
                        completedIntent.putExtra("extra_status", 4);
                        UpgradeDownloader.this.context.sendBroadcast(completedIntent);
                        break;
                }
            }
            // The cursor is closed after every notification, including when no row was found.
            cursor.close();
        }
    }


}
