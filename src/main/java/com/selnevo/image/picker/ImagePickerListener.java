package com.selnevo.image.picker;

import com.selnevo.image.model.ImageItem;

import java.util.ArrayList;

/**
 * 图片选择器的回调
 */
public interface ImagePickerListener {

    /* 点击了一格（拍照、添加图片等占位格的 checked 为 true） */
    void onItemClick(ImageItem item);

    /* 图片列表或其中的勾选有了变化 */
    void onImagesChanged(ArrayList<ImageItem> items);

    /* 返回，未选图片 */
    void onCancel();

    /* 点了完成，带回已选的图片 */
    void onImagesSelected(ArrayList<ImageItem> items);

    /* 对某张图片的操作：选择模式下点了图片，查看模式下点了删除 */
    void onItemAction(ImagePicker picker, int index, String uri);
}
