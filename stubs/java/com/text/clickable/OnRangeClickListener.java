// Stand-in for the unserved clickable-text library (com.text.clickable): a click on a range.
package com.text.clickable;

public interface OnRangeClickListener {
    void onClick(ClickableRange range);
}
