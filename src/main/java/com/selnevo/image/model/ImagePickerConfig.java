/*
 * Mutable settings read by ImagePicker and ViewPagerDialogFragment. The fields are public and the
 * setters only assign, so either way of setting works. Both components read the values when they
 * build their views or react to clicks.
 */
package com.selnevo.image.model;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * 图片选择器及大图浏览的配置
 */
public class ImagePickerConfig {

    /**
     * Pick_Single and Pick_Multiple make the picker full-screen with a title bar. Only
     * Pick_Multiple shows check boxes and a selection count, only ViewAndDelete offers deletion in
     * the pager, and ViewOnly never shows the original-image box.
     */
    public enum ViewMode {
        /* 单选：点击图片即返回 */
        Pick_Single,
        /* 多选：勾选后点完成 */
        Pick_Multiple,
        /* 查看并可删除 */
        ViewAndDelete,
        /* 只查看 */
        ViewOnly
    }

    public final DisplayMetrics displayMetrics;
    public ViewMode viewMode = ViewMode.Pick_Single;
    /* 最多可选（或显示）的张数 */
    public int maxCount = 9;
    /* 大图浏览时可否勾选 */
    public boolean selectable = true;
    /**
     * Applied once, when the picker builds its grid.
     */
    public int columnCount = 4;
    /**
     * Shown while a grid or pager image loads or after it fails, and for grid tiles without a URI.
     */
    public Drawable defaultImage;
    public Drawable backDrawable;
    public Drawable deleteDrawable;
    /* 大图浏览时的勾选框 */
    public Drawable selectDrawable;
    /* 网格中的勾选框 */
    public Drawable checkDrawable;
    public String title;
    /**
     * A String.format pattern whose only argument is maxCount; null suppresses the alert.
     */
    public String maxSelectionAlert;
    /**
     * In Pick_Multiple the picker appends "(selected/maxCount)" to it; null counts as an empty
     * string.
     */
    public String doneText;
    /**
     * A format pattern whose argument is the local file size in KB, as a long. Null hides the
     * original-image box.
     */
    public String originImageText;
    public int titleBarColor = Color.DKGRAY;
    /**
     * Background of the pager's title bar and original-image box, which lie over the image.
     */
    public int titleBarTranslucentColor = 0x99000000;

    public ImagePickerConfig(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setDefaultImage(Drawable defaultImage) {
        this.defaultImage = defaultImage;
    }

    public void setBackDrawable(Drawable backDrawable) {
        this.backDrawable = backDrawable;
    }

    public void setDeleteDrawable(Drawable deleteDrawable) {
        this.deleteDrawable = deleteDrawable;
    }

    public void setSelectDrawable(Drawable selectDrawable) {
        this.selectDrawable = selectDrawable;
    }

    public void setCheckDrawable(Drawable checkDrawable) {
        this.checkDrawable = checkDrawable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMaxSelectionAlert(String maxSelectionAlert) {
        this.maxSelectionAlert = maxSelectionAlert;
    }

    public void setDoneText(String doneText) {
        this.doneText = doneText;
    }

    public void setOriginImageText(String originImageText) {
        this.originImageText = originImageText;
    }

    public void setTitleBarColor(int titleBarColor) {
        this.titleBarColor = titleBarColor;
    }

    public void setTitleBarTranslucentColor(int titleBarTranslucentColor) {
        this.titleBarTranslucentColor = titleBarTranslucentColor;
    }
}
