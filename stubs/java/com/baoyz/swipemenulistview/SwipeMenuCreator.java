// Stand-in for the unserved baoyz SwipeMenuListView library: fills the menu of a row's view type.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
