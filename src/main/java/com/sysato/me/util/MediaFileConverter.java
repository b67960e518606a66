package com.sysato.me.util;

import com.selnevo.image.model.ImageItem;
import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;

/**
 * 媒体文件转换类
 */
public class MediaFileConverter {

    /**
     * 将ImageItem对象转换为WZMediaFile对象
     * @param item 待转换的ImageItem对象
     * @return WZMediaFile 转换后的WZMediaFile对象
     */
    public static WZMediaFile toMediaFile(ImageItem item) {
        String filePath = item.uri;

        if (filePath.contains("file://")) {
            filePath = filePath.substring("file://".length());
        }

        WZMediaFile wzMediaFile = WZMediaFile.createLocalImageFile(filePath);

        wzMediaFile.forceUseOriginFile = item.enabled;

        return wzMediaFile;
    }

    /**
     * 将ImageItem对象列表转换为WZMediaFile对象列表
     * @param imageItems 待转换的ImageItem列表
     * @return ArrayList<WZMediaFile> 转换后的WZMediaFile列表
     */
    public static ArrayList<WZMediaFile> toMediaFiles(ArrayList<ImageItem> imageItems) {
        ArrayList<WZMediaFile> wzMediaFiles = null;

        // A null or empty list returns null, not an empty list. Items whose checked flag is set
        // are left out, so the result can be shorter than the input.
        if (imageItems != null && imageItems.size() != 0) {
            wzMediaFiles = new ArrayList<WZMediaFile>(imageItems.size());

            for (ImageItem imageItem : imageItems) {
                if (!imageItem.checked) {
                    wzMediaFiles.add(toMediaFile(imageItem));
                }
            }
        }

        return wzMediaFiles;
    }

}
