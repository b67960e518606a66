/*
 * Builds a GradientDrawable from the stored fill, corner and stroke settings and sets it as the
 * host view's background. Each setter stores its value and rebuilds at once. Hosts call update
 * again when their size changes, so a half-height radius follows the new height.
 */
package com.teltenor.device.widget;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * 为视图画圆角背景：填充色、圆角半径（像素），rounded时半径取高度的一半
 */
public class RoundDelegate {
    private final View view;
    private int fillColor;
    private float radius;
    private boolean rounded;
    private int strokeWidth;
    private int strokeColor;
    /**
     * Stays false until some setter runs, so update leaves the view's own background alone until
     * then.
     */
    private boolean used;

    public RoundDelegate(View view) {
        this.view = view;
    }

    public void setBackgroundColor(int color) {
        fillColor = color;
        used = true;
        update();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        used = true;
        update();
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        used = true;
        update();
    }

    public void setStroke(int width, int color) {
        strokeWidth = width;
        strokeColor = color;
        used = true;
        update();
    }

    public void update() {
        if (!used) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // With rounded, the radius is half the current height: 40 px high gives 20 px corners;
        // before layout the height is 0, and so is the radius.
        drawable.setCornerRadius(rounded ? view.getHeight() / 2f : radius);
        // A stroke is added only for a width above 0.
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        view.setBackgroundDrawable(drawable);
    }
}
