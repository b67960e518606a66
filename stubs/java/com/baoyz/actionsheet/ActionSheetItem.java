// Stand-in for baoyz ActionSheet's menu item (title, id, optional title colour and check mark).
package com.baoyz.actionsheet;

public class ActionSheetItem {

    final String title;
    final int id;
    final int color;
    final boolean checked;

    public ActionSheetItem(String title, int id) {
        this(title, id, 0, false);
    }

    public ActionSheetItem(String title, int id, int color) {
        this(title, id, color, false);
    }

    public ActionSheetItem(String title, int id, int color, boolean checked) {
        this.title = title;
        this.id = id;
        this.color = color;
        this.checked = checked;
    }
}
