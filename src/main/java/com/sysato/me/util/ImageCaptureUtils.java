/*
 * Starts the camera app so it saves a photo into a new file in the app's image folder. Also reads
 * a JPEG's EXIF orientation as a rotation in degrees that callers can use to turn the image
 * upright.
 */
package com.sysato.me.util;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sysato.me.config.WooApplication;
import com.sysato.me.util.log.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * 相机拍照工具类
 */
public class ImageCaptureUtils {

    private static final String TAG = ImageCaptureUtils.class.getSimpleName();

    /**
     * 启动相机进行拍照
     * @param activity  {@link Activity} 进行拍照操作的Activity对象
     * @param requestcode 请求码
     * @return 拍照图片文件路径
     */
    public static String startCameraCapture(Activity activity, int requestcode) {
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        String imageFile = null;
        String folderPath = WooApplication.getInstance().getImagePath();

        // When the image folder path is empty, the camera is not started and null is returned.
        if (!TextUtils.isEmpty(folderPath)) {
            imageFile = folderPath + UUID.randomUUID().toString() + ".jpg";
            File file = FileUtils.createFile(imageFile);

            // If the file cannot be created, the camera still starts but without EXTRA_OUTPUT, so
            // the capture is not directed to the returned path.
            if (file != null) {
                LogManager.info(TAG, "MediaStore.EXTRA_OUTPUT");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }

            activity.startActivityForResult(intent, requestcode);
        }

        // The caller must keep this path until onActivityResult, since the result intent is not
        // guaranteed to carry the output location.
        return imageFile;
    }

    /**
     * 获取图片旋转角度
     * @param filePath 图片路径
     * @return int 图片旋转角度
     *         0-不需要旋转,90-顺时针旋转90度,180-旋转180度,270-逆时针旋转90度
     */
    public static int getExifRotation(String filePath) {
        int rotation = 0;

        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // A missing orientation tag defaults to ORIENTATION_NORMAL, which maps to 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three plain rotation values map to degrees; mirrored orientations and every
            // other value give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;

                default:
                    rotation = 0;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotation;
    }

}
