/*
 * Image leaf of a layout tree. It reads its style from the element map and uses the JSON id as its
 * view id. The LayoutElement calls for image, visibility and background are passed to ImageView,
 * and the text calls are ignored.
 */
package com.teltenor.dam.layout.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.teltenor.device.StringUtils;

import java.util.HashMap;

/**
 * 布局中的图片元素（type为Image）；scale为scale_fill时拉伸填满
 */
public class ImageElement extends ImageView implements LayoutElement {
    private final TextStyleConfig.TextStyleData config = new TextStyleConfig.TextStyleData();

    public ImageElement(Context context, HashMap<String, Object> conf) {
        super(context);
        config.init(context, conf);
        if (config.id != null) {
            setId(config.id);
        }
        // Only the exact value scale_fill stretches the image with FIT_XY. Anything else,
        // including a missing scale, keeps the aspect ratio with FIT_CENTER.
        setScaleType(StringUtils.equals(config.scale, "scale_fill") ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
        setAdjustViewBounds(true);
    }

    @Override
    public void setLayoutVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public void setLayoutText(String text) {
    }

    @Override
    public void setLayoutTextColor(int color) {
    }

    @Override
    public void setLayoutBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    @Override
    public void setLayoutImageResource(int resId) {
        setImageResource(resId);
    }

    @Override
    public void setLayoutImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    @Override
    public void setLayoutScaleType(ImageView.ScaleType type) {
        // A null type keeps the scale type chosen in the constructor.
        if (type != null) {
            setScaleType(type);
        }
    }

    @Override
    public TextStyleConfig.TextStyleData getConfig() {
        return config;
    }

    @Override
    public void applyScale(float scale) {
        // Rebuilds the params from the stored config each time, so a second call with a new scale
        // replaces the earlier sizes instead of compounding them.
        TextStyleConfig.applyTo(getContext(), this, config, scale);
    }
}
