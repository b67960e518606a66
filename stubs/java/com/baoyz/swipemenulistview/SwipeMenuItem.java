// Stand-in for the unserved baoyz SwipeMenuListView library: one button of a row's swipe menu (shortened setter names as called).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    final Context context;
    Drawable background;
    int width;
    int icon;
    int titleSize = 15;
    int titleColor;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** background */
    public void a(Drawable background) {
        this.background = background;
    }

    /** width in pixels */
    public void d(int width) {
        this.width = width;
    }

    /** icon resource */
    public void c(int icon) {
        this.icon = icon;
    }

    /** title size in sp */
    public void a(int titleSize) {
        this.titleSize = titleSize;
    }

    /** title colour */
    public void b(int titleColor) {
        this.titleColor = titleColor;
    }
}
