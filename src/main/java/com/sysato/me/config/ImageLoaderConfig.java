/*
 * Holds the image display options and the one-time setup of the Universal Image Loader singleton.
 * The three public option sets differ only in bitmap format and placeholders. General images
 * decode as ARGB_8888 with separate loading and failure icons. User and group avatars decode as
 * RGB_565 and show a single default icon in every state. initImageLoader must run before any
 * ImageLoader display or load call. It installs RGB_565 defaults, three loader threads, a 4 MB LRU
 * memory cache, and a size-limited, age-limited disk cache only when the application reports an
 * image cache path.
 */
package com.sysato.me.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class ImageLoaderConfig {

	/**
	 * 4 * 1024 * 1024 = 4,194,304 bytes of decoded bitmaps. The LRU cache evicts the least
	 * recently used entries once this total would be exceeded.
	 */
	private static int memoryCacheSize = 4 * 1024 * 1024;
	
    /**
     * ARGB_8888 uses 4 bytes per pixel against 2 for RGB_565, so these images keep alpha and full
     * colour at twice the memory. A 864x640 image takes about 2.2 MB instead of 1.1 MB.
     */
    public static final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .imageScaleType(ImageScaleType.EXACTLY) 
            .showImageForEmptyUri(R.drawable.image_default_icon)
            .showImageOnFail(R.drawable.image_failed_icon)
            .showImageOnLoading(R.drawable.image_default_icon)
            .build();

    public static final DisplayImageOptions userAvatarOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY) 
            .showImageForEmptyUri(R.drawable.user_default_icon)
            .showImageOnFail(R.drawable.user_default_icon)
            .showImageOnLoading(R.drawable.user_default_icon)
            .build();
    
    public static final DisplayImageOptions groupAvatarOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .considerExifParams(true)
            .resetViewBeforeLoading(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.EXACTLY) 
            .showImageForEmptyUri(R.drawable.group_default_icon)
            .showImageOnFail(R.drawable.group_default_icon)
            .showImageOnLoading(R.drawable.group_default_icon)
            .build();
	
	public static void initImageLoader(Context context) {
		// These become the defaults for display calls that pass no options of their own. They
		// match imageOptions except for the cheaper RGB_565 format.
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	            .cacheOnDisk(true)
	            .cacheInMemory(true)
	            .considerExifParams(true)
	            .resetViewBeforeLoading(true)
	            .bitmapConfig(Bitmap.Config.RGB_565)
	            .imageScaleType(ImageScaleType.EXACTLY) 
	            .showImageForEmptyUri(R.drawable.image_default_icon)
	            .showImageOnFail(R.drawable.image_failed_icon)
	            .showImageOnLoading(R.drawable.image_default_icon)
	            .build();
		
		WooApplication application = WooApplication.getInstance();
		String imageCachePath = application.getImageCachePath();
		
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(displayOptions)
                .threadPoolSize(3)
                .memoryCache(new LRULimitedMemoryCache(memoryCacheSize)); 

        // With an empty path, none of the custom disk cache settings below are applied.
        if(!TextUtils.isEmpty(imageCachePath)) {
	        // 10 * 24 * 3600 = 864,000 seconds, so cached files older than ten days count as
	        // expired. The cache is further capped at 100 files and 100 * 1024 * 1024 =
	        // 104,857,600 bytes.
	        builder.diskCache(new LimitedAgeDiskCache(new File(imageCachePath), 10 * 24 * 3600))
	        	   .diskCacheFileCount(100)
	        	   .diskCacheSize(100 * 1024 * 1024);
        }
        
        ImageLoaderConfiguration config = builder.build();
        
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
	}
}
