// Stand-in for aphidmobile FlipViewController (pages of an adapter turned one by one); shows the page without the 3D fold.
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class FlipViewController extends FrameLayout {

    /** Told after each flip with the page now shown and its position. */
    public interface ViewFlipListener {
        void onViewFlipped(View view, int position);
    }

    private Adapter adapter;
    private int selection;
    private ViewFlipListener flipListener;
    private boolean overFlipEnabled = true;
    private boolean flipByTouchEnabled = true;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage();
        }
    };

    public FlipViewController(Context context) {
        super(context);
    }

    public void setOverFlipEnabled(boolean enabled) {
        overFlipEnabled = enabled;
    }

    /**
     * Stored but never read: the stub takes no touch input, so pages change only through
     * setSelection and flipToPrevious, while the library flips pages on a drag.
     */
    public void setFlipByTouchEnabled(boolean enabled) {
        flipByTouchEnabled = enabled;
    }

    public void setOnViewFlipListener(ViewFlipListener listener) {
        flipListener = listener;
    }

    /** Sets the adapter and the page shown first. */
    public void setAdapter(Adapter adapter, int activeIndex) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        setSelection(activeIndex);
    }

    public void setSelection(int position) {
        selection = position;
        showPage();
    }

    /** Flips back to the previous page; at the first page it flips only when over-flip is on. */
    public void flipToPrevious() {
        if (adapter == null || (selection <= 0 && !overFlipEnabled)) {
            return;
        }
        selection = selection > 0 ? selection - 1 : adapter.getCount() - 1;
        View page = showPage();
        if (flipListener != null) {
            flipListener.onViewFlipped(page, selection);
        }
    }

    private View showPage() {
        if (adapter == null || selection < 0 || selection >= adapter.getCount()) {
            return null;
        }
        View current = getChildCount() > 0 ? getChildAt(0) : null;
        View page = adapter.getView(selection, current, this);
        if (page != current) {
            removeAllViews();
            if (page.getParent() != null) {
                ((ViewGroup) page.getParent()).removeView(page);
            }
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        return page;
    }
}
