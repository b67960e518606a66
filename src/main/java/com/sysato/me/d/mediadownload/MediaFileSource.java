/*
 * Anything whose media files a MediaDownloadTask can fetch and fill local paths into.
 */
package com.sysato.me.d.mediadownload;

import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

public interface MediaFileSource {
    public ArrayList<WZMediaFile> getMediaFiles();
}
