/*
 * A pager whose page swiping can be switched on or off; it starts off. While it is off, both touch
 * handlers return false, so the pager neither intercepts its children's touches nor consumes any
 * itself.
 */
package com.sysato.me.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollableViewPager extends ViewPager {
    
    private boolean scrollable = false;

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableViewPager(Context context) {
        super(context);
    }

    /**
     * This gates only touch paging; setCurrentItem still changes pages.
     */
    public void setScrollable(boolean scrollable){
        this.scrollable = scrollable;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollable) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

}
