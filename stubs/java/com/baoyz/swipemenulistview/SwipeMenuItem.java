// Stand-in for the unserved baoyz SwipeMenuListView library: one button of a row's swipe menu.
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

    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** width in pixels */
    public void setWidth(int width) {
        this.width = width;
    }

    /** icon resource */
    public void setIcon(int icon) {
        this.icon = icon;
    }

    /** title size in sp */
    public void setTitleSize(int titleSize) {
        // Stored only: rows here show no title, unlike the library's menu, which styles item
        // titles with it.
        this.titleSize = titleSize;
    }

    /** title colour */
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
