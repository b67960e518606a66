/*
 * Shows the new view at once and calls done straight away, leaving the old view untouched.
 */
package com.teltenor.device.animation;

import android.view.View;

/**
 * 无动画，直接替换
 */
public class NoneAnimator implements RichTextParser {
    @Override
    public void switchViews(View oldView, View newView, Runnable done) {
        newView.setVisibility(View.VISIBLE);
        done.run();
    }
}
