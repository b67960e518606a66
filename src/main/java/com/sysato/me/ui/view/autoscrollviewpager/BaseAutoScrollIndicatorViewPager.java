/*
 * An auto-scrolling pager that keeps an attached page indicator in step with its data by passing
 * every adapter data change on to the indicator. Attaching an indicator first resets the pager
 * position and then binds the indicator to the inner ViewPager.
 */
package com.sysato.me.ui.view.autoscrollviewpager;

import android.content.Context;
import android.util.AttributeSet;

import com.viewpagerindicator.PageIndicator;

public abstract class BaseAutoScrollIndicatorViewPager extends BaseAutoScrollViewPager {

    private PageIndicator pageIndicator;

    public BaseAutoScrollIndicatorViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseAutoScrollIndicatorViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDataSetChanged() {
        if (pageIndicator != null) {
            pageIndicator.notifyDataSetChanged();
        }
    }

    public PageIndicator getPageIndicator() {
        return this.pageIndicator;
    }

    public void setPageIndicator(PageIndicator indicator) {
        // Resetting first makes the indicator bind at the start position. The indicator must not
        // be null, since it is used at once.
        resetPosition();
        this.pageIndicator = indicator;
        pageIndicator.setViewPager(viewPager);
    }
}
