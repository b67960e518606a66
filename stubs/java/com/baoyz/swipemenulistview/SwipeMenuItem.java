// Stands in for baoyz SwipeMenuListView's SwipeMenuItem (not served): one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    Drawable background;
    int width;
    int icon;
    int titleSize;
    int titleColor;

    public SwipeMenuItem(Context context) {
    }

    /** Background. */
    public void a(Drawable background) {
        this.background = background;
    }

    /** Width in pixels. */
    public void d(int width) {
        this.width = width;
    }

    /** Icon resource. */
    public void c(int icon) {
        this.icon = icon;
    }

    /** Title size in sp. */
    public void a(int titleSize) {
        this.titleSize = titleSize;
    }

    /** Title colour. */
    public void b(int titleColor) {
        this.titleColor = titleColor;
    }
}
