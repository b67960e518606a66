/*
 * Scroller that multiplies the duration of each five-argument startScroll call by a settable
 * factor; the default of 1 leaves durations unchanged.
 */
package com.sysato.me.ui.view.autoscrollviewpager.slider;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 滑动动画执行器
 */
public class DurationScroller extends Scroller {

    private double scrollFactor = 1;

    public DurationScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollFactor(double scrollFactor) {
        this.scrollFactor = scrollFactor;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Example: with a factor of 2, a 250 ms scroll runs for 500 ms; the int cast truncates any
        // fraction.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scrollFactor));
    }
}
