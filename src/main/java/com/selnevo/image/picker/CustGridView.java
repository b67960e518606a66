/*
 * GridView that either scrolls normally or, in expanded mode, measures every row so it can sit
 * inside a scrolling page. Item clicks are offered to an outside listener first.
 */
package com.selnevo.image.picker;

import android.content.Context;
import android.widget.GridView;

/**
 * 图片网格：嵌在页面中时按内容撑开全部高度；点击时先交给 OnItemActionListener
 */
public class CustGridView extends GridView {

    public interface OnItemActionListener {
        /* 返回 true 表示已处理，选择器不再处理这次点击 */
        boolean onItemAction(int position);
    }

    private boolean expanded;
    private OnItemActionListener itemActionListener;

    public CustGridView(Context context, boolean expanded) {
        super(context);
        this.expanded = expanded;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.itemActionListener = listener;
    }

    /* 交给外部监听者处理，已处理时返回 true */
    boolean dispatchItemAction(int position) {
        // Without a listener, the click counts as not handled.
        return itemActionListener != null && itemActionListener.onItemAction(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // An AT_MOST spec with a huge size lets the grid take its full content height. The
            // value is shifted right by two because a MeasureSpec keeps its mode in the top two
            // bits.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
