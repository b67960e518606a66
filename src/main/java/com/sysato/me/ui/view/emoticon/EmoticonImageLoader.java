/*
 * Lazily creates one shared image loader for emoticon images and configures it once. The setup
 * uses an LRU memory cache of 4,194,304 bytes, three loader threads and display options that show
 * a placeholder while loading, on failure or for an empty URI. It adds a disk cache in the emoji
 * directory when that path is set. initialize must run before display calls or preloadEmoticons,
 * since it supplies the Context and cache directory they use. preloadEmoticons seeds that
 * directory with bundled assets under the file names the loader derives from each emoji URI.
 */
package com.sysato.me.ui.view.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sysato.me.config.WooApplication;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.model.vo.WZEmoji;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class EmoticonImageLoader extends ImageLoader {

	/**
	 * volatile lets the double-checked creation in getInstance publish a fully built object to
	 * other threads.
	 */
	private volatile static EmoticonImageLoader instance;
	
	private Context context;
	
	/********************Custom Configuration******************/
	    
    private String cacheDir;
    private static int cacheSize = 1024 * 1024 * 4;
    
	/*********************************************************/
    
    public static EmoticonImageLoader getInstance() {

    	if (instance == null) {

    		synchronized (EmoticonImageLoader.class) {

    			if (instance == null)
    				instance = new EmoticonImageLoader();
    		}
    	}

    	return instance;
    }

    protected EmoticonImageLoader() {

    }

    public synchronized void initialize(Context context) {

    	// Calls after the first initialization are ignored, so the Context and cache directory
    	// from the first call stay in effect.
    	if (!isInited()) {

    		this.context = context;
    		
    		cacheDir = WooApplication.getInstance().getEmojiPath();
    		
        	DisplayImageOptions options = new DisplayImageOptions.Builder()
    				.cacheOnDisk(true)
    				.cacheInMemory(true)
    				.considerExifParams(true)
    				.resetViewBeforeLoading(true)
    				.bitmapConfig(Bitmap.Config.ARGB_8888)
    				.imageScaleType(ImageScaleType.EXACTLY)
    				.showImageForEmptyUri(R.drawable.emoji_default_icon)
    				.showImageOnFail(R.drawable.emoji_default_icon)
    				.showImageOnLoading(R.drawable.emoji_default_icon)
    				.build();
        	
        	LRULimitedMemoryCache memoryCache = new LRULimitedMemoryCache(cacheSize);

    		 ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(context)
    		 					.defaultDisplayImageOptions(options)
    		 					.threadPoolSize(3)
    		 					.memoryCache(memoryCache);
    		 
    		 if (!TextUtils.isEmpty(cacheDir))
    		 	configBuilder.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(cacheDir)));
    		 
    		 ImageLoaderConfiguration config = configBuilder.build();

    		init(config);
    	}
    }
    public void preloadEmoticons(Map<String, WZEmoji> emojisMap) {
 	   
 	   if(!NetworkUtils.isExternalStorageMounted()){
 		   return;
 	   }
 	   
 	  // The default generator is the one the loader uses to name cached files, so a copy written
 	  // under this name matches that URI.
 	  FileNameGenerator fileNameGenerator =
        DefaultConfigurationFactory.createFileNameGenerator();
 	   
 	  // One IOException ends the whole loop, so later entries are not copied on that call.
 	  try {
 		  File emojiFile = null;
	 	  // Each key is read as an asset path, and each value supplies the URI whose cache file
	 	  // name is the copy target.
	 	  for (Map.Entry<String, WZEmoji> entry : emojisMap.entrySet()) {
	 		  
			   emojiFile = new File(cacheDir, fileNameGenerator.generate(entry.getValue().getUri()));
			   if(emojiFile != null && !emojiFile.exists()){
				   copyAssetToFile(entry.getKey(),emojiFile.getPath());
			   }
		   }

 	   } catch (IOException e) {
 		   e.printStackTrace();
 	   }
 	   
    }
    
    /**
     * Returns the written file, or null when either path is empty or the target's parent directory
     * cannot be created.
     */
    protected File copyAssetToFile(String assetPath, String copyTo) throws IOException {
        if (TextUtils.isEmpty(assetPath) || TextUtils.isEmpty(copyTo)) {
            return null;
        }

        File file = new File(copyTo);
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs())
                return null;
        }
        File assetFile = new File(assetPath);
        String assetFilePath = assetFile.getPath();
        InputStream inputStream = context.getAssets().open(assetFilePath);
        OutputStream outputStream = new FileOutputStream(file);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            // A zero-length read falls back to a single-byte read so the loop still advances; it
            // ends when that read reports end of stream.
            if (length == 0) {
                int b = inputStream.read();
                if (b < 0)
                    break;
                outputStream.write(b);
            } else {
                outputStream.write(buffer, 0, length);
            }
        }

        outputStream.close();
        inputStream.close();

        return file;
    }
}
