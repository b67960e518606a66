/*
 * LinearLayout whose rounded background comes from a RoundDelegate; callers configure it through
 * getRoundDelegate, and every size change calls update so half-height corners match the new
 * height.
 */
package com.teltenor.device.widget;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 带圆角背景的LinearLayout
 */
public class RoundLinearLayout extends LinearLayout {
    private final RoundDelegate delegate = new RoundDelegate(this);

    public RoundLinearLayout(Context context) {
        super(context);
    }

    public RoundDelegate getRoundDelegate() {
        return delegate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        delegate.update();
    }
}
