/*
 * Container element of a layout tree: a RelativeLayout whose rounded outline and stroke are drawn
 * by a RoundDelegate. The image setters draw into a background ImageView added on first use rather
 * than into the container, and the text setters are ignored. TextStyleConfig.applyTo reaches the
 * delegate through getRoundDelegate when the element has bounds.
 */
package com.teltenor.dam.layout.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.teltenor.device.widget.RoundDelegate;

import java.util.HashMap;

/**
 * 布局中的容器元素（type为View），可带圆角边框和背景图
 */
public class RoundLayout extends RelativeLayout implements LayoutElement {
    private final RoundDelegate delegate = new RoundDelegate(this);
    private final TextStyleConfig.TextStyleData config = new TextStyleConfig.TextStyleData();
    private ImageView backgroundImage;

    public RoundLayout(Context context, HashMap<String, Object> conf) {
        super(context);
        config.init(context, conf);
        if (config.id != null) {
            setId(config.id);
        }
    }

    public RoundDelegate getRoundDelegate() {
        return delegate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The delegate is updated after every size change so the outline follows the new bounds.
        delegate.update();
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

    /** 背景图铺在所有子视图之下 */
    @Override
    public void setLayoutImageResource(int resId) {
        backgroundImage().setImageResource(resId);
    }

    @Override
    public void setLayoutImageBitmap(Bitmap bitmap) {
        backgroundImage().setImageBitmap(bitmap);
    }

    @Override
    public void setLayoutScaleType(ImageView.ScaleType type) {
        if (type != null) {
            backgroundImage().setScaleType(type);
        }
    }

    private ImageView backgroundImage() {
        if (backgroundImage == null) {
            backgroundImage = new ImageView(getContext());
            // Added at index 0 with MATCH_PARENT so it draws beneath the children added by build.
            // It is not a LayoutElement, so scaleTree leaves its params alone, and containers
            // without a background image never get this extra child.
            addView(backgroundImage, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return backgroundImage;
    }

    @Override
    public TextStyleConfig.TextStyleData getConfig() {
        return config;
    }

    @Override
    public void applyScale(float scale) {
        TextStyleConfig.applyTo(getContext(), this, config, scale);
    }
}
