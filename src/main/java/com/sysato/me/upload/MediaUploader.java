/*
 * Prepares the files of an upload request and hands any that still need uploading to an UploadTask
 * on the dispatcher's handler. Files without a remote URL must exist locally. Images among them
 * are first recompressed into the app's image folder unless the original is required. When nothing
 * needs uploading, the callback gets success straight away and no network step runs.
 */
package com.sysato.me.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.sysato.me.config.ImageSizePolicy;
import com.sysato.me.config.WooApplication;
import com.sysato.me.util.BitmapUtils;
import com.sysato.me.util.FileUtils;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.worker.MessageDispatcher;

import java.util.List;
import java.util.UUID;

public class MediaUploader extends MessageDispatcher {
    
    /**
     * Universal Image Loader options: no memory cache, EXIF orientation honoured, full ARGB_8888
     * colour and exact scaling.
     */
    public static final DisplayImageOptions IMAGE_OPTIONS = new DisplayImageOptions.Builder()
    .cacheInMemory(false)
    .considerExifParams(true)
    .bitmapConfig(Bitmap.Config.ARGB_8888)
    .imageScaleType(ImageScaleType.EXACTLY)
    .build();
    
    private static MediaUploader instance = null;
    
    /**
     * Created lazily and started with the application context before it is returned, so
     * uploadMedia always posts to a started dispatcher.
     */
    public static MediaUploader getInstance() {
        if (instance == null) {
            instance = new MediaUploader();
            instance.start(WooApplication.getInstance().getApplicationContext());
        }
        
        return instance;
    }
    
    private MediaUploader() {

    }
        
    /**
     * Returns at once. Preparation runs later on the dispatcher's handler, and the callbacks it
     * makes arrive there too, not on the caller's thread.
     */
    public void uploadMedia(final Context context, final UploadRequest request, final UploadCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepareAndUpload(context, request, callback);
            }
        });
    }
    
    private void prepareAndUpload(Context context, UploadRequest request, UploadCallback callback) {
        List<WZMediaFile> files = request.getUploadFiles();
        // A null or empty file list counts as nothing to upload and succeeds.
        if (files != null && files.isEmpty() == false) {
            int needUpload = 0;
            
            ImageSizePolicy policy = new ImageSizePolicy();
            for (WZMediaFile file : files) {
                // Files that already have a remote URL are skipped and not counted. For example,
                // three files of which two already have URLs give needUpload 1 and one UploadTask.
                if (TextUtils.isEmpty(file.getUrl())) {
                    // A single missing local file fails the whole request with 10000008 and stops
                    // before any upload starts. Earlier files may already have been recompressed
                    // by then.
                    if (FileUtils.isFileExists(file.getLocalUrl()) == true) {
                        needUpload ++;
                        
                        // Images are recompressed into the image folder unless the original is required
                        if(file.getType() == 0 && !file.forceUseOriginFile) {
                            ImageSizePolicy.CompressedBitmap cBitmap = policy.loadScaledBitmap(file.getLocalUrl());
                            
                            String filePath = new StringBuilder()
                                .append(WooApplication.getInstance().getImagePath())
                                .append(UUID.randomUUID())
                                .append(".jpg")
                                .toString(); 
                            // The file switches to the compressed copy, taking its path,
                            // dimensions and size, only when the copy is saved; otherwise the
                            // original is uploaded unchanged.
                            if (BitmapUtils.saveBitmapWithQuality(cBitmap.bitmap, filePath, cBitmap.quality)) {
                                WZMediaFile sFile = WZMediaFile.createLocalImageFile(filePath);
                                file.setLocalUrl(filePath);
                                file.setImage_height(sFile.getImage_height());
                                file.setImage_width(sFile.getImage_width());
                                file.setSize(sFile.getSize());
                            }
                        }
                    } else {
                        callback.onUploadFailed(request, 10000008);
                        return;
                    }
                }
            }
            
            // The task runs as a separate handler message after this one returns.
            if (needUpload > 0) {
                UploadTask task = new UploadTask(context, request, callback);
                handler.post(task);
            } else {
                callback.onUploadSuccess(request);
            }
        } else {
            callback.onUploadSuccess(request);
        }
    }

    
}
