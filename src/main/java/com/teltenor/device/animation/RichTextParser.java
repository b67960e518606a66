package com.teltenor.device.animation;

import android.view.View;

/**
 * 横幅广告的切换动画：旧内容离开、新内容进入
 */
public interface RichTextParser {
    /** oldView可以为null（第一次显示）；动画结束后调用done */
    void switchViews(View oldView, View newView, Runnable done);
}
