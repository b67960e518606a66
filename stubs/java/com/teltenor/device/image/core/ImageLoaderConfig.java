// Stands in for the ad SDK's own copy of Universal Image Loader's configuration builder; hands on to the served library.
package com.teltenor.device.image.core;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.teltenor.device.Constants;
import com.teltenor.device.image.core.assist.QueueProcessingType;

public class ImageLoaderConfig {
    public static class Builder {
        private final ImageLoaderConfiguration.Builder builder;

        public Builder(Context context) {
            builder = new ImageLoaderConfiguration.Builder(context);
        }

        public Builder setThreadPoolSize(int size) {
            builder.threadPoolSize(size);
            return this;
        }

        public Builder setDefaultOptions() {
            builder.defaultDisplayImageOptions(Constants.DISPLAY_OPTIONS.getOptions());
            return this;
        }

        public Builder setMemoryCache(MemoryCache cache) {
            builder.memoryCache(cache);
            return this;
        }

        public Builder setMemoryCacheSize(int bytes) {
            builder.memoryCacheSize(bytes);
            return this;
        }

        public Builder setDiskCache(DiskCache cache) {
            builder.diskCache(cache);
            return this;
        }

        public Builder setDiskCacheSize(int bytes) {
            builder.diskCacheSize(bytes);
            return this;
        }

        public Builder setTasksProcessingOrder(QueueProcessingType type) {
            builder.tasksProcessingOrder(type == QueueProcessingType.LIFO
                    ? com.nostra13.universalimageloader.core.assist.QueueProcessingType.LIFO
                    : com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO);
            return this;
        }

        public Builder setDownloader(ImageDownloader downloader) {
            builder.imageDownloader(downloader);
            return this;
        }

        public Builder enableLogging() {
            builder.writeDebugLogs();
            return this;
        }

        public ImageLoaderConfiguration build() {
            return builder.build();
        }
    }
}
