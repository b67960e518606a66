/*
 * Lazily sets up one shared image loader with disk and memory caching, and lists the device's
 * local images from the media store. getImageLoader must be used to obtain the loader, since it
 * builds the configuration on first use. getLocalImages queries image file paths, probes each
 * file's bounds through isInvalidImage to drop undecodable ones, and returns newest IDs first.
 * dipToPx converts density-independent units to pixels.
 */
package com.selnevo.image.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.selnevo.image.model.ImageItem;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ImageUtils {
    /**
     * Cached loader; stays null until an initialisation succeeds.
     */
    private static ImageLoader imageLoader = null;

    public static ImageLoader getImageLoader(Context context) {
        // When initialisation fails it returns null, so the field stays null and the next call
        // retries instead of caching the failure.
        if (imageLoader == null)
            imageLoader = initImageLoader(context);

        return imageLoader;
    }

    /**
     * Any exception during setup is swallowed, and null is returned in that case.
     */
    private static ImageLoader initImageLoader(Context context) {
        ImageLoader loader = null;
        try {
            String cachePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/.temp_tmp";
            File file = new File(cachePath);
            // The boolean result of mkdirs is ignored, so an existing or uncreatable folder does
            // not stop setup.
            file.mkdirs(); // 创建文件夹

            File cacheDir = StorageUtils.getOwnCacheDirectory(context,
                    cachePath); // 缓存文件夹

            // RGB_565 stores two bytes per pixel instead of four, and EXACTLY scales images to the
            // target view size.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            // Up to five load tasks run at once; the memory cache is capped at 20 * 1024 * 1024 =
            // 20,971,520 bytes, while the disk cache has no size limit.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context).defaultDisplayImageOptions(options)
                    .threadPoolSize(5).diskCache(new UnlimitedDiskCache(cacheDir))
                    .memoryCache(new UsingFreqLimitedMemoryCache(20 * 1024 * 1024))
                    .build();
            // getInstance returns the library's process-wide singleton, so the configuration
            // applies to every user of it.
            loader = ImageLoader.getInstance();
            loader.init(config);
        } catch (Exception e) {
        }

        return loader;
    }

    /**
     * 得到本地所有图片
     *
     * @param cr 用于查询媒体库的ContentResolver
     * @return 有效图片列表，按ID倒序
     */
    public static ArrayList<ImageItem> getLocalImages(ContentResolver cr) {
        ArrayList<ImageItem> infos = new ArrayList<ImageItem>();
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            String sort = MediaStore.Images.Media._ID;
            // Rows come back sorted ascending by _ID; the later reverse turns this into descending
            // order, e.g. IDs 3, 7, 9 become 9, 7, 3.
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
                    null, null, sort);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        ImageItem item = new ImageItem();
                        item.uri = "file://"
                                + cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));

                        if (!isInvalidImage(item.uri.substring("file://".length())))
                            infos.add(item);
                    }
                }
            }

        } catch (Exception e) {
            // Items collected before an exception are kept and still returned.
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null)
                cursor.close();
        }

        Collections.reverse(infos);

        return infos;
    }

    public static int dipToPx(Resources resources, int dip) {
        // The float result is truncated toward zero, e.g. 3 dip at density 1.5 gives 4.5 and
        // returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip, resources.getDisplayMetrics());
    }

    public static boolean isInvalidImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Only the header is parsed: no bitmap memory is allocated and decodeFile returns null,
        // but the output dimensions are filled in.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        // A file that cannot be decoded leaves the width or height at -1, which marks it invalid;
        // a readable image reports its real size and passes.
        return options.mCancel || options.outWidth == -1 || options.outHeight == -1;
    }
}
