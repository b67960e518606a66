/*
 * Common interface that binding code uses to fill any layout element without knowing its class. An
 * element that lacks a feature, such as text on an image, implements that setter as a no-op.
 */
package com.teltenor.dam.layout.cache;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 布局JSON中一个元素对应的视图
 */
public interface LayoutElement {
    void setLayoutVisibility(int visibility);

    void setLayoutText(String text);

    void setLayoutTextColor(int color);

    void setLayoutBackgroundColor(int color);

    void setLayoutImageResource(int resId);

    void setLayoutImageBitmap(Bitmap bitmap);

    void setLayoutScaleType(ImageView.ScaleType type);

    TextStyleConfig.TextStyleData getConfig();

    /** 按参考尺寸到实际尺寸的比例设置大小、边距和字号 */
    void applyScale(float scale);
}
