/*
 * Lazily created singleton dispatcher for media downloads. downloadMedia wraps a source and
 * callback in a MediaDownloadTask and posts it to the dispatcher's handler, so each task's file
 * checks run on that handler's queue.
 */
package com.sysato.me.d.mediadownload;

import com.sysato.me.config.WooApplication;
import com.sysato.me.worker.MessageDispatcher;

public class MediaDownloader extends MessageDispatcher {

    private static MediaDownloader instance = null;

    public static MediaDownloader getInstance() {

        if (instance == null) {
            instance = new MediaDownloader();
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    private MediaDownloader() {

    }

    public void downloadMedia(MediaFileSource mediaSource, MediaDownloadCallback callback) {
        MediaDownloadTask task = MediaDownloadTask.create(context, mediaSource, callback);
        handler.post(task);
    }

}
