package com.sysato.me.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap相关的工具类
 */
public class BitmapUtils {

    private static int maxTextureSize;

    static {
        // Read once at class load. The value is never below 2048, which also covers a query that
        // yields 0 when no GL context is current.
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = Math.max(maxSize[0], 2048);
    }

    /**
     * 获取当前OpenGL的最大纹理大小
     * @return 当前OpenGL的最大纹理大小
     */
    public static int getMaxTextureSize() {
        return maxTextureSize;
    }

    /**
     * 获取适合指定大小的图片的sample size
     * @param path 图片路径
     * @param reqWidth 请求的图片宽度
     * @param reqHeight 请求的图片高度
     * @return int 适合指定大小的图片的sample size
     */
    public static int getSampleSizeForFile(String path, int reqWidth, int reqHeight) {
        // Returns 1 for an empty or missing path. Only the bounds are decoded here, so no pixel
        // memory is allocated.
        int sampleSize = 1;

        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }

        return sampleSize;
    }

    /**
     * 获取适合展示指定大小图片的sample size
     * @param options      {@link android.graphics.BitmapFactory.Options} 图片信息对象
     * @param reqWidth     {@link Integer} 图片宽度
     * @param reqHeight    {@link Integer} 图片高度
     * @return
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with a 1000x750 request. Halves are 2000x1500, and 2000/1 >
        // 1000 and 1500/1 > 750 give 2. Then 2000/2 is not > 1000, so the loop stops at 2 and the
        // decode is 2000x1500.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 根据指定的大小获取缩小的图片
     * @param path 图片路径
     * @param reqWidth 请求的图片宽度
     * @param reqHeight 请求的图片高度
     * @return Bitmap 获取的缩小图
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;

        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // The file is read twice: a bounds pass inside getSampleSizeForFile, then the full
            // decode. Returns null for an empty or missing path or an undecodable file.
            options.inSampleSize = getSampleSizeForFile(path, reqWidth, reqHeight);

            bitmap = BitmapFactory.decodeFile(path, options);
        }

        return bitmap;
    }

    /**
     * 保存剪切后的图片到指定路径
     * @param path 图片路径
     * @param destPath 目标路径
     * @param rectF 剪切区域
     * @param rotate 旋转角度
     * @return boolean 图片是否保存成功
     */
    public static boolean saveCroppedFile(String path, String destPath, RectF rectF, int rotate) {
        boolean success = false;

        if (!TextUtils.isEmpty(path) && (new File(path)).exists()) {
            // Full-resolution decode. saveCroppedBitmap reads the bitmap's size at once, so it
            // needs a decodable image.
            Bitmap flat = BitmapFactory.decodeFile(path);

            success = flat != null && saveCroppedBitmap(flat, destPath, rectF, rotate);
        }

        return success;
    }

    /**
     * 保存剪切后的图片到指定目标路径
     * @param bitmap 图片对象
     * @param destPath 要保存的目标路径
     * @param rectF 剪切的区域RectF
     * @param rotate 旋转角度
     * @return boolean 图片是否保存成功
     */
    public static boolean saveCroppedBitmap(Bitmap bitmap, String destPath, RectF rectF, int rotate) {
        // Rotation is applied before cropping, so rectF is in rotated coordinates. A 4000x3000
        // image rotated 90 becomes 3000x4000, and rectF must fit that.
        Bitmap flat = bitmap;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            flat = Bitmap.createBitmap(flat, 0, 0, bitmapWidth, bitmapHeight, matrix , true);
        }

        int x = (int)rectF.left;
        int y = (int)rectF.top;
        int width = (int)rectF.width();
        int height = (int)rectF.height();

        // Only width and height are clamped to the bitmap edge. For example, x=2900 with width 200
        // on a 3000-wide bitmap gives width 100. x and y must be non-negative and inside the
        // bitmap, or createBitmap throws.
        if (x + width > flat.getWidth()) {
            width = flat.getWidth() - x;
        }

        if (y + height > flat.getHeight()) {
            height = flat.getHeight() - y;
        }

        Bitmap croppedImage = Bitmap.createBitmap(flat, x, y, width, height);
        boolean success = BitmapUtils.saveBitmap(croppedImage, destPath);

        return success;
    }

    /**
     * 保存图片到指定路径，并指定一个默认的图片质量
     * @param bitmap 图片对象
     * @param filePath 要保存的路径
     * @return boolean 图片是否保存成功
     */
    public static boolean saveBitmap(Bitmap bitmap, String filePath) {
        // Default JPEG quality 80.
        return BitmapUtils.saveBitmapWithQuality(bitmap, filePath, 80);
    }

    /**
     * 保存图片到指定路径，并指定图片质量
     * @param bitmap 图片对象
     * @param filePath 要保存的路径
     * @return boolean 图片是否保存成功
     */
    public static boolean saveBitmapWithQuality(Bitmap bitmap, String filePath, int quality) {
        // Creates the parent directory first and overwrites any existing file. Output is always
        // JPEG whatever the extension. Any exception returns false.
        String dirPath = (new File(filePath)).getParent();
        FileUtils.createDirectory(dirPath);

        BufferedOutputStream fout;
        boolean success = false;

        try {
            fout = new BufferedOutputStream(new FileOutputStream(filePath, false));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fout);
            fout.flush();
            fout.close();

            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * 获取图片宽度
     * @param path 图片路径
     * @return int 图片宽度
     */
    public static int getImageWidth(String path) {
        // Bounds only. outWidth and outHeight are -1 when the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return options.outWidth;
    }

    /**
     * 获取图片高度
     * @param path 图片路径
     * @return int 图片高度
     */
    public static int getImageHeight(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return options.outHeight;
    }

    /**
     * 获取资源图片的宽度
     * @param res
     * @param id
     * @return
     */
    public static int getResourceWidth(Resources res, int id) {
        // decodeResource applies density scaling, so these sizes can differ from the resource
        // file's pixel size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        return options.outWidth;
    }

    /**
     * 获取资源图片的高度
     * @param res
     * @param id
     * @return
     */
    public static int getResourceHeight(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);

        return options.outHeight;
    }

}
