package com.selnevo.image.viewpager.wrap;

/**
 * 大图浏览的回调
 */
public interface ImagePagerListener {

    /* 删除了第 index 张（已从列表中移除） */
    void onItemDeleted(int index);

    /* 关闭了浏览 */
    void onFinish();
}
