/*
 * Decides how large an image should be, and produces either a smaller, JPEG-recompressed local
 * bitmap or a remote URL carrying a resize query. computeTargetSize is shared by both paths. It
 * leaves small images alone and otherwise scales toward the 864x640 limit, with a separate rule
 * for very tall or very wide images. loadScaledBitmap reads the file's bounds, computes the
 * target, and swaps it for EXIF rotation. It then sets the byte threshold from the aspect
 * decision, loads through ImageLoader, and compresses if needed. fitAspect and sizeThreshold are
 * instance fields changed on each call with no locking, so one call's outcome depends on what the
 * previous one left there.
 */
package com.sysato.me.config;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImageSizePolicy {

    /**
     * Passed explicitly to loadImageSync, so it replaces the defaults from ImageLoaderConfig.
     * Memory caching is off so these one-off scaled bitmaps do not fill the shared LRU cache.
     */
    public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(false)  
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .resetViewBeforeLoading(true)
        .build();
    
    private ExifInterface exifInterface;
    /**
     * Has two roles. computeTargetSize compares it to the file length in bytes. loadScaledBitmap
     * and compressBitmap compare it to the decoded bitmap size and the JPEG output size. It starts
     * at 200 KB and updateSizeLimit may raise it to 4 MB.
     */
    private long sizeThreshold = 0;
    private ImageSize maxSize;
    
    /**
     * Written only on the scaling branch of computeTargetSize. A small image leaves whatever value
     * the previous call set.
     */
    private boolean fitAspect = true;
    private boolean sizeLimitFixed = false;
    
    /**
     * quality is 100 when the bitmap was returned without JPEG recompression; otherwise it is the
     * last quality compressBitmap tried.
     */
    public static class CompressedBitmap {
        
        public Bitmap bitmap;
        public int quality;
        
        public CompressedBitmap(Bitmap bitmap, int quality) {
            this.bitmap = bitmap;
            this.quality = quality;
        }
    }
    
    public ImageSizePolicy() {
        sizeThreshold = 200 * 1024;
        maxSize = new ImageSize(864, 640);
        sizeLimitFixed = false;
    }
    
    /**
     * Returns originSize unchanged only when the file is under sizeThreshold and both sides are
     * strictly smaller than 864x640. For example, a 500x400 image of 300 KB still takes the else
     * branch, but its scale stays 1, so the size is unchanged while fitAspect is set to true.
     */
    public ImageSize computeTargetSize(long fileSize, ImageSize originSize) {
        ImageSize targetSize = originSize;
        
        if (fileSize < sizeThreshold
                && originSize.getWidth() < maxSize.getWidth()
                && originSize.getHeight() < maxSize.getHeight()){
            targetSize = originSize;
            Log.d("WZImageSizePolicy", "Origin file size is: " + fileSize + ", small enough, no need to transfer.");
        } else {
            float scale = 1;
            int width = originSize.getWidth();
            int height = originSize.getHeight();
            float ratio = (float) width / (float) height;
            
            // Tall image (width/height below 0.5): only the width is bound to 864. For example,
            // 1728x8000 gives scale 0.5, and the height of 4000 stays under the 4096 cap, so the
            // result is 864x4000.
            if(ratio < 0.5f) {
                fitAspect = false;
                if(width > maxSize.getWidth()) {
                    scale = (float) maxSize.getWidth() / (float) width;
                }
                
                int tHeight = (int)(height * scale);
                // Caps the long side at 4096 after width scaling. For example, 1000x10000 first
                // scales by 0.864 to a height of 8640, then by 4096/8640 more, ending at about
                // 409x4096.
                if(tHeight > 4096) {
                    scale *= 4096.0f / tHeight;
                }
            } else if(ratio > 2.0f) {
                fitAspect = false;
                
                if(height > maxSize.getHeight()) {
                    scale = (float) maxSize.getHeight() / (float) height;
                }
                
                int tWidth = (int)(width * scale);
                if(tWidth > 4096) {
                    scale *= 4096.0f / tWidth;
                }
            } else {
                // Ratios from 0.5 to 2.0 inclusive fit inside 864x640, and the library's
                // non-stretching scale never exceeds 1. For example, 1000x500 (ratio exactly 2.0)
                // is width-bound at 864/1000 and becomes 864x432.
                fitAspect = true;
                if (originSize.getWidth() > maxSize.getWidth()
                        || originSize.getHeight() > maxSize.getHeight()) {
                    scale = ImageSizeUtils.computeImageScale(originSize, maxSize,
                            ViewScaleType.FIT_INSIDE, false);
                }
            }
            
            // The casts truncate toward zero, so a scaled side such as 432.9 becomes 432.
            if(scale != 1) {
                width = (int) (originSize.getWidth() * scale);
                height = (int) (originSize.getHeight() * scale);
            }
            
            Log.d("WZImageSizePolicy", "Origin: [" + originSize.getWidth() + "x" + originSize.getHeight()
                    + "] --> target: [" + width + "x" + height + "] to fit: [" + maxSize.getWidth() + "x"
                    + maxSize.getHeight() + "]; (" + System.currentTimeMillis() + ")");
            
            targetSize = new ImageSize(width, height);
        }
        
        return targetSize;
    }
    
    /**
     * Returns null when the file is missing, empty or unreadable, when it cannot be opened, or
     * when ImageLoader returns no bitmap. The stream is used only to read the bounds; ImageLoader
     * opens the file again through its file URI.
     */
    public CompressedBitmap loadScaledBitmap(String imagePath) {
        CompressedBitmap compressedBitmap = null;
        
        File imageFile = new File(imagePath);
        boolean exist = imageFile.isFile() && imageFile.canRead() && imageFile.length() > 0;
        
        if (exist) {
            Log.d("WZImageSizePolicy", "Load suitable local image from: " + imagePath + "; (" + System.currentTimeMillis() + ")");
            
            long fileSize = imageFile.length();
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imageFile);
                ImageSize originSize = decodeImageSize(fis);
                ImageSize targetSize = computeTargetSize(fileSize, originSize);
                // For EXIF orientations of 90 or 270 degrees, the target's width and height are
                // swapped. Other orientations leave it as computed.
                targetSize = applyExifRotation(imagePath, targetSize);
                // Must follow computeTargetSize, because the threshold chosen here depends on the
                // fitAspect value that call just set.
                updateSizeLimit();
                
                Bitmap scaledBitmap = ImageLoader.getInstance().loadImageSync(ImageDownloader.Scheme.FILE.wrap(imagePath),
                        targetSize, displayOptions);
                if (scaledBitmap != null) {
                    // Measures the decoded pixels, not the file. With RGB_565, a 864x640 bitmap
                    // has 1728-byte rows, giving 1,105,920 bytes, which exceeds the 204,800-byte
                    // normal threshold and so gets compressed.
                    long imageSize = scaledBitmap.getRowBytes() * scaledBitmap.getHeight();
                    Log.d("WZImageSizePolicy", "Image file size after scale: " + imageSize + " Bytes; (" + System.currentTimeMillis() + ")");
                    
                    if (imageSize > sizeThreshold) {
                        compressedBitmap = compressBitmap(scaledBitmap);
                    } else {
                        compressedBitmap = new CompressedBitmap(scaledBitmap, 100);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if(fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.w("WZImageSizePolicy", "Try to load a not exist image file.");
        }
                
        return compressedBitmap;
    }
    
    /**
     * Normal aspect ratios get 200 KB, while tall or wide images get 4 * 1024 * 1024 = 4,194,304
     * bytes, so long strips keep more detail.
     */
    private void updateSizeLimit() {
        if(!sizeLimitFixed) {
            if(fitAspect) {
                sizeThreshold = 200 * 1024;
            } else {
                sizeThreshold = 4 * 1024 * 1024;
            }
        }
        
        Log.d("WZImageSizePolicy", "Image size limited smaller than: " + sizeThreshold + "; (" + System.currentTimeMillis() + ")");
    }
    
    /**
     * inJustDecodeBounds makes BitmapFactory read only the header and allocate no pixels. For data
     * it cannot decode, the platform reports the width and height as -1.
     */
    private ImageSize decodeImageSize(InputStream in) {
        ImageSize scaledSize = null;
        if (in == null) {
            Log.w("WZImageSizePolicy", "Image input stream closed unexpected. (" + System.currentTimeMillis() + ")");
        } else {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, opt);
            int originWidth = opt.outWidth;
            int originHeight = opt.outHeight;

            scaledSize = new ImageSize(originWidth, originHeight);
        }

        return scaledSize;
    }

    // compress bitmap by lowering the JPEG quality in steps of 3 until it fits the size threshold
    private CompressedBitmap compressBitmap(Bitmap bitmap) {
        // The first attempt uses quality 97. For example, if the output first fits at the third
        // try, the result carries quality 91. Each attempt re-encodes the original bitmap, not the
        // previous output.
        CompressedBitmap compressedBitmap = null;
        
        if (bitmap == null) {
            Log.w("WZImageSizePolicy", "Try to compress an empty bitmap. (" + System.currentTimeMillis() + ")");
        } else {
            int quality = 100;
            byte[] dst;

            ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
            
            while(true) {
                quality -= 3;
                // Resetting the stream makes each attempt's length measure that attempt alone.
                dstStream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, dstStream);
                dst = dstStream.toByteArray();
                
                if (dst.length <= sizeThreshold) {
                    break;
                }
            }

            dst = dstStream.toByteArray();

            Log.d("WZImageSizePolicy", "Image compressed quality: " + quality + ", dest size: " + dst.length + "; (" + System.currentTimeMillis() + ")");

            // Decoding the JPEG bytes back means the returned bitmap shows the compression
            // artefacts. Only the encoded length, not this bitmap's memory size, is bounded by
            // sizeThreshold.
            Bitmap dstBitmap = BitmapFactory.decodeByteArray(dst, 0, dst.length);
            try {
                dstStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            compressedBitmap =  new CompressedBitmap(dstBitmap, quality);
        }
        
        return compressedBitmap;
    }

    /**
     * The second parameter holds a size despite its name. If the EXIF data cannot be read, this
     * returns null instead of the size.
     */
    private ImageSize applyExifRotation(String imagePath,
            ImageSize width) {
        ImageSize mSize = width;
        try {
            exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                Log.d("WZImageSizePolicy", "Image [" + imagePath + "] degree is 90 or 270");
                mSize = new ImageSize(width.getHeight(), width.getWidth());
                break;
            }
            return mSize;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * Returns "" for an empty url. A host unknown to rewriteImageHost gives back the original url
     * with no resize query. For example, a 1728x1280 image of 500,000 bytes on a known host gets
     * the rewritten url plus "x-oss-process=image/resize,w_864,h_640,limit_1", joined with "&" if
     * the url already has a query and "?" otherwise.
     */
    public String buildResizedUrl(String url, long originalSize, int withAfterResize, int heightAfterResize) {
        
        String resultUrl = "";
        
        if(TextUtils.isEmpty(url)) {
            resultUrl = "";
        } else {
            resultUrl = url;
            String rewrittenUrl = rewriteImageHost(url);
            
            if(!TextUtils.isEmpty(rewrittenUrl)) {
                String resizeParam = buildResizeParam(originalSize, withAfterResize, heightAfterResize);
        
                if(resizeParam != null && resizeParam.length() > 0) {
                    if(rewrittenUrl.contains("?")) {
                        rewrittenUrl += "&";
                    } else {
                        rewrittenUrl += "?";
                    }
                }
                
                // When buildResizeParam returns "", no separator was added, so this yields just
                // the rewritten url.
                resultUrl = rewrittenUrl + resizeParam;
            }
        }
        
        return resultUrl;
    }
    
    /**
     * Unlike buildResizedUrl, this always asks for a 256x256 bound, whatever the source size,
     * whenever the host is recognised.
     */
    public String buildAvatarUrl(String url) {
        String resultUrl = "";
        
        if(TextUtils.isEmpty(url)) {
            Log.w("WZImageSizePolicy", "Try to load an avatar from a invalid url.");
            resultUrl = "";
        } else {
            resultUrl = url;
            String rewrittenUrl = rewriteImageHost(url);
            
            if(!TextUtils.isEmpty(rewrittenUrl)) {
                int avatarImageSide = 256;
                String resizeParam = String.format(Locale.US,
                        "x-oss-process=image/resize,w_%d,h_%d,limit_1",
                        avatarImageSide, avatarImageSide);
                
                if(rewrittenUrl.contains("?")) {
                    resultUrl = rewrittenUrl + "&" + resizeParam;
                } else {
                    resultUrl = rewrittenUrl + "?" + resizeParam;
                }
            }
        }
        
        return resultUrl;
    }
    
    /**
     * The width and height here are the source dimensions fed to computeTargetSize, and
     * originalSize is used as its byte count. The result is "" when any input is zero or negative,
     * or when the computed size equals the input.
     */
    private String buildResizeParam(long originalSize, int withAfterResize, int heightAfterResize) {
        
        String resizeParam = "";
        if(withAfterResize > 0 && heightAfterResize > 0 && originalSize > 0) {
            
            ImageSize originSize = new ImageSize(withAfterResize, heightAfterResize);

            ImageSize resizeSize = computeTargetSize(originalSize, originSize);

            if(!(resizeSize.getWidth() == withAfterResize && resizeSize.getHeight() == heightAfterResize)) {
                resizeParam = String.format(Locale.US, "x-oss-process=image/resize,w_%d,h_%d,limit_1",
                        resizeSize.getWidth(), resizeSize.getHeight());
            }
        }
        
        return resizeParam;
    }
    
    // maps known storage hosts onto the image hosts; unknown hosts yield null
    private String rewriteImageHost(String url) {
        // String.replace rewrites every occurrence of the prefix, not only the leading one. A url
        // containing ".cdn.example/" anywhere is accepted unchanged.
        String resultUrl = null;
        if(url.startsWith("http://images-public-a.storage.example/")) {
            resultUrl = url.replace("http://images-public-a.storage.example/", "http://image.public.cdn.example/");
        } else if(url.startsWith("http://images-staging-a.storage.example/")) {
            resultUrl = url.replace("http://images-staging-a.storage.example/", "http://image.staging.cdn.example/");
        } else if(url.startsWith("http://images-production-a.storage.example/")) {
            resultUrl = url.replace("http://images-production-a.storage.example/", "http://image.production.cdn.example/");
        } else if(url.startsWith("http://images-public.storage.example/")) {
            resultUrl = url.replace("http://images-public.storage.example/", "http://image.public.cdn.example/");
        } else if(url.startsWith("http://images-staging.storage.example/")) {
            resultUrl = url.replace("http://images-staging.storage.example/", "http://image.staging.cdn.example/");
        } else if(url.startsWith("http://images-production.storage.example/")) {
            resultUrl = url.replace("http://images-production.storage.example/", "http://image.production.cdn.example/");
        } else if(url.startsWith("http://image.public.legacy.example/")) {
            resultUrl = url.replace("http://image.public.legacy.example/", "http://image.public.cdn.example/");
        } else if(url.startsWith("http://image.staging.legacy.example/")) {
            resultUrl = url.replace("http://image.staging.legacy.example/", "http://image.staging.cdn.example/");
        } else if(url.startsWith("http://image.production.legacy.example/")) {
            resultUrl = url.replace("http://image.production.legacy.example/", "http://image.production.cdn.example/");
        } else if(url.contains(".cdn.example/")) {
            resultUrl = url;
        }
        
        return resultUrl;
    }
}
