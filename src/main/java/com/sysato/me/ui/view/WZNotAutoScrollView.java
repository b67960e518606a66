/*
 * A ScrollView whose only change is to report a zero delta whenever the framework asks how far to
 * scroll to bring a child rectangle onto the screen.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class WZNotAutoScrollView extends ScrollView {
    public WZNotAutoScrollView(Context context) {
        super(context);
    }

    public WZNotAutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WZNotAutoScrollView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    // Keeps the scroll position from jumping to a focused child.
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        return 0;
    }

}
