// Stands in for baoyz SwipeMenuListView's SwipeMenu (not served): the items of one row's menu.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    private final int viewType;

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    /** The view type of the row the menu belongs to. */
    public int getViewType() {
        return viewType;
    }

    /** Adds an item. */
    public void a(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> items() {
        return items;
    }
}
