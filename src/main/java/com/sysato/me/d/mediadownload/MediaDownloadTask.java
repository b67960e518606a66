/*
 * Gives each file of a media source a local path and downloads only the files that need it. A file
 * whose typed folder (image, video, audio or general) already holds a file of the expected size
 * gets that path at once. The others are cloned, downloaded as a batch into the cache folder and
 * copied into their typed folder. Their final paths are then written back to the source's files by
 * URL before the callback fires.
 */
package com.sysato.me.d.mediadownload;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.sysato.me.config.WooApplication;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.api.MediaFileTransfer;
import com.sysato.me.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaDownloadTask implements Runnable {

    private Context context;
    private MediaFileSource mediaSource;
    private MediaDownloadCallback callback;

    public static MediaDownloadTask create(Context context, MediaFileSource mediaSource, MediaDownloadCallback callback) {
        MediaDownloadTask task = new MediaDownloadTask();

        task.context = context;
        task.mediaSource = mediaSource;
        task.callback = callback;

        return task;
    }

    private MediaDownloadTask() {

    }

    @Override
    public void run() {
        downloadFiles();
    }

    private void downloadFiles() {

        // Check if it has any files to download
        if (mediaSource.getMediaFiles() == null || mediaSource.getMediaFiles().isEmpty()) {
            // A null or empty file list counts as success with nothing to do.
            callback.onDownloadSuccess(mediaSource);
            return;
        }

        // Filter the files that need to be downloaded
        final ArrayList<WZMediaFile> files = new ArrayList<WZMediaFile>();
        for (WZMediaFile file : mediaSource.getMediaFiles()) {

            String url = file.getUrl();

            // Files without a URL are skipped and keep whatever local URL they had.
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            String localUrl = buildTypedLocalPath(file);

            // A missing file, or a size that differs from file.getSize(), forces a new download.
            // The clone points into the cache folder, so the source's own file object stays
            // unchanged until the result is merged back.
            if (!FileUtils.isFileExists(localUrl) || FileUtils.getFileSize(localUrl) != file.getSize()) {
                WZMediaFile newFile = file.clone();
                newFile.setLocalUrl(buildLocalPath(file));
                files.add(newFile);
            } else {
                file.setLocalUrl(localUrl);
            }
        }

        // If all of the files is complete, then call the success callback immediately
        if (files.isEmpty()) {
            callback.onDownloadSuccess(mediaSource);
            return;
        }

        // Start the download task for the items to download
        MediaFileTransfer.downloadFiles(files, new Response.Listener<Integer>() {
            @Override
            public void onResponse(Integer code) {
                if (callback != null) {
                    // Only code 200 counts as success. Any other code goes to onDownloadFailed
                    // without touching the source's files.
                    if (code == 200) {
                        HashMap<String, WZMediaFile> map = new HashMap<String, WZMediaFile>();

                        for (WZMediaFile file : files) {

                            String newPath = buildTypedLocalPath(file);

                            // Copy the downloaded file into its typed directory
                            String dir = new File(newPath).getParent();
                            FileUtils.createDirectory(dir);

                            // If the copy fails, the file keeps its cache-folder path, and that
                            // path is still written back below.
                            if (FileUtils.copyToDirectory(file.getLocalUrl(), dir)) {
                                file.setLocalUrl(newPath);
                            }

                            // Keyed by URL: if two files share a URL, the later one wins, and
                            // every source file with that URL gets its path.
                            map.put(file.getUrl(), file);
                        }

                        for (WZMediaFile file : mediaSource.getMediaFiles()) {
                            if (map.containsKey(file.getUrl())) {
                                file.setLocalUrl(map.get(file.getUrl()).getLocalUrl());
                            }
                        }

                        callback.onDownloadSuccess(mediaSource);
                    } else {
                        callback.onDownloadFailed(mediaSource, code);
                    }
                }
            }
        });

    }

    /**
     * Builds the cache path from the text after the last slash of the URL; a URL ending in
     * /emoji/3.png gives the cache folder path followed by 3.png. With no slash the whole URL is
     * used, and an empty URL returns null.
     */
    private String buildLocalPath(WZMediaFile file) {

        String url = file.getUrl();

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(WooApplication.getInstance().getCacheFilesPath())
                .append(url.substring(url.lastIndexOf("/") + 1, url.length()));

        return builder.toString();
    }

    /**
     * Uses the same file-name rule as buildLocalPath, but under the folder for the file's type: 0
     * image, 1 video, 2 audio, anything else the general files folder.
     */
    private String buildTypedLocalPath(WZMediaFile file) {

        String url = file.getUrl();

        if (TextUtils.isEmpty(url)) {
            return null;
        }

        WooApplication wooApp = WooApplication.getInstance();
        String basePath;

        switch (file.getType()) {
            case 0:
                basePath = wooApp.getImagePath();
                break;
            case 1:
                basePath = wooApp.getVideoPath();
                break;
            case 2:
                basePath = wooApp.getAudioPath();
                break;
            default:
                basePath = wooApp.getFilesPath();
                break;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(basePath)
                .append(url.substring(url.lastIndexOf("/") + 1, url.length()));

        return builder.toString();
    }

}
