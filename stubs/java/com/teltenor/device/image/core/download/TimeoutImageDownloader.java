// Stands in for the ad SDK's own copy of Universal Image Loader's BaseImageDownloader; hands on to the served library.
package com.teltenor.device.image.core.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class TimeoutImageDownloader extends BaseImageDownloader {
    public TimeoutImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
}
