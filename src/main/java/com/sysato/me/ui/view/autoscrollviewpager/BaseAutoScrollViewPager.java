/*
 * A layout wrapping a ViewPager that turns pages on a timer, can loop by presenting a large
 * virtual page count, and pauses while touched. Subclasses inflate the views, supply the ViewPager
 * and create the adapter, all from the constructor. A Handler message with what 0 drives the loop:
 * each delivery moves one page and schedules the next, until stopAutoScroll removes the pending
 * message. Touch dispatch pauses and resumes that loop and handles drags past the first or last
 * page, and reflection swaps the ViewPager's scroller for one whose duration can be scaled.
 */
package com.sysato.me.ui.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.sysato.me.ui.view.autoscrollviewpager.adapter.AutoScrollPagerAdapter;
import com.sysato.me.ui.view.autoscrollviewpager.adapter.RecyclingPagerAdapter;
import com.sysato.me.ui.view.autoscrollviewpager.slider.DurationScroller;
import com.sysato.me.ui.view.autoscrollviewpager.slider.SliderItem;

import java.lang.reflect.Field;

public abstract class BaseAutoScrollViewPager extends RelativeLayout implements RecyclingPagerAdapter.DataSetChangeListener {

    protected ViewPager viewPager;
    protected Context context;
    /**
     * Milliseconds between automatic page changes. It is read at each reschedule, so a change
     * applies from the next tick.
     */
    private long interval = 2500L;
    /**
     * Only 0 is treated as backward in scrollToNext; any other value moves forward.
     */
    private int direction = 1; //1 left 0 right
    private Handler handler;
    private boolean infinite = true;
    private AutoScrollPagerAdapter pagerAdapter;
    private boolean stopScrollWhenTouch = true;
    /**
     * Mode 1 wraps to the opposite end when dragging past an edge, mode 2 hands the gesture to the
     * parent, and any other value leaves touches to the ViewPager.
     */
    private int slideBorderMode = 1;//allow continue sliding
    private boolean autoScrolling = false;
    /**
     * Set only when a touch paused a running auto scroll, so lifting the finger restarts only what
     * the touch stopped.
     */
    private boolean stoppedByTouch = false;
    private float touchX = 0.0F;
    private float downX = 0.0F;
    private DurationScroller scroller = null;

    public BaseAutoScrollViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Order matters here. The subclass must build its views before getViewPager can return
        // one, and the listener is set before the adapter is attached so later data changes reach
        // onDataSetChanged.
        initViews();
        this.viewPager = getViewPager();
        this.pagerAdapter = createPagerAdapter();
        pagerAdapter.setDataSetListener(this);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.handler = new ScrollHandler();
        // Runs last because it needs the ViewPager already assigned.
        initScroller();
    }

    public BaseAutoScrollViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public <T extends SliderItem> void addItem(T item) {
        this.pagerAdapter.addItem(item);
    }

    public void clearItems() {
        this.pagerAdapter.clearItems();
    }

    public long getInterval() {
        return this.interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public int getDirection() {
        // Any nonzero stored value is reported as 1.
        return direction == 0 ? 0 : 1;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Also tells the adapter, which changes its page count and notifies its observers.
     */
    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
        pagerAdapter.setInfinite(infinite);
    }

    public void setStopScrollWhenTouch(boolean stop) {
        this.stopScrollWhenTouch = stop;
    }

    public int getSlideBorderMode() {
        return slideBorderMode;
    }

    public void setSlideBorderMode(int slideBorderMode) {
        this.slideBorderMode = slideBorderMode;
    }

    /**
     * With looping off or at most one item, looping is switched off for good and the pager goes to
     * page 0. Otherwise the pager starts in the middle of the virtual range: 4 items give 400
     * virtual pages and position 200, which maps to real item 0 and leaves 200 pages of room each
     * way.
     */
    public void resetPosition() {
        if (!infinite || pagerAdapter.getItemCount() <= 1) {
            setInfinite(false);
            viewPager.setCurrentItem(0);
            return;
        }

        int position = pagerAdapter.getItemCount() * 50;
        viewPager.setCurrentItem(position);
    }

    public void startAutoScroll() {
        // Does nothing with fewer than two items, so a single slide never scrolls.
        if (pagerAdapter.getItemCount() > 1) {
            autoScrolling = true;
            scheduleNextScroll(interval);
        }
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeMessages(0);
    }

    public void setScrollDurationFactor(double scrollFactor) {
        scroller.setScrollFactor(scrollFactor);
    }

    public abstract void initViews();

    public abstract ViewPager getViewPager();

    public abstract AutoScrollPagerAdapter createPagerAdapter();

    private void scheduleNextScroll(long delay) {
        // Removing any pending message first keeps at most one scheduled tick.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Works on the adapter's virtual count. Example moving forward with 300 virtual pages while on
     * page 299: next is 300, which equals the count, so with looping the pager jumps to 0 without
     * animation and the tick ends; without looping it stays where it is. Within bounds it animates
     * to the next page.
     */
    public void scrollToNext() {
        PagerAdapter adapter = viewPager.getAdapter();
        int currentItem = viewPager.getCurrentItem();

        if (adapter != null) {
            int count = adapter.getCount();
            if (count > 1) {
                int next = direction == 0 ? currentItem - 1 : currentItem + 1;
                if (next < 0) {
                    if (infinite) {
                        viewPager.setCurrentItem(count - 1);
                    }
                    return;
                }

                if (next == count) {
                    if (infinite) {
                        viewPager.setCurrentItem(0);
                    }
                    return;
                }

                viewPager.setCurrentItem(next, true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = MotionEventCompat.getActionMasked(e);
        // A touch down while scrolling pauses the timer; up or cancel resumes it only if this
        // touch did the pausing.
        if (stopScrollWhenTouch) {
            if (action == MotionEvent.ACTION_DOWN && autoScrolling) {
                stoppedByTouch = true;
                stopAutoScroll(); //temporary stop
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && stoppedByTouch) {
                stoppedByTouch = false;
                startAutoScroll(); //start it
            }
        }

        // Case 2 falls into case 1 and case 1 falls into default, so every path still dispatches
        // the event normally.
        switch (slideBorderMode) {
            case 2://to parent
            case 1: {
                touchX = e.getX();
                if (e.getAction() == MotionEvent.ACTION_DOWN)
                    downX = touchX;
                int currentItem = viewPager.getCurrentItem();
                PagerAdapter adapter = viewPager.getAdapter();
                int pageCount = adapter == null ? 0 : adapter.getCount();
                // Detects a drag beyond an edge: rightward on the first page or leftward on the
                // last. Example with 5 pages in mode 1: dragging right on page 0 jumps to 5-0-1 =
                // 4, and dragging left on page 4 jumps to 0.
                if ((currentItem == 0 && downX < touchX)
                        || (currentItem == pageCount - 1 && downX > touchX)) {
                    if (slideBorderMode == 2) {
                        // Lets the parent intercept again so it can scroll instead.
                        getParent().requestDisallowInterceptTouchEvent(false);
                    } else {
                        if (pageCount > 1)
                            viewPager.setCurrentItem(pageCount - currentItem - 1);
                    }
                    return super.dispatchTouchEvent(e);
                }
            }
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    /**
     * Replaces ViewPager's private mScroller with a DurationScroller built on ViewPager's static
     * interpolator, so the animation curve stays the same while its duration can be scaled. If
     * either field cannot be reached, the error is printed and scroller stays null.
     */
    private void initScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this.viewPager, this.scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the looper of the thread that built the view. Each what-0 message scrolls once and
     * queues the next one after the current interval.
     */
    private class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    scrollToNext();
                    scheduleNextScroll(interval);
                    break;
                default:
                    break;
            }
        }
    }
}
