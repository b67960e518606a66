// Stand-in for baoyz ActionSheet's menu item (title, id, optional title colour and check mark).
package com.baoyz.actionsheet;

public class a_2 {

    final String title;
    final int id;
    final int color;
    final boolean checked;

    public a_2(String title, int id) {
        this(title, id, 0, false);
    }

    public a_2(String title, int id, int color) {
        this(title, id, color, false);
    }

    public a_2(String title, int id, int color, boolean checked) {
        this.title = title;
        this.id = id;
        this.color = color;
        this.checked = checked;
    }
}
