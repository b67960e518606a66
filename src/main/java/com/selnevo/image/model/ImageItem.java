/*
 * A plain mutable record for one image in a list: its file URI, optional title and thumbnail,
 * selection and enabled flags, and list position.
 */
package com.selnevo.image.model;

import android.graphics.drawable.Drawable;

/**
 * 图片数据类
 */
public class ImageItem {
    /* 标题 */
    public String title = null;
    /* SD卡图片URI */
    public String uri;
    /* 是否已选中 */
    public boolean selected = false;
    public boolean checked = false;
    /* 是否可选中 */
    public boolean enabled = false;
    /* 对应所在列表下标 */
    public int index;
	public Drawable thumbnail = null;
}
