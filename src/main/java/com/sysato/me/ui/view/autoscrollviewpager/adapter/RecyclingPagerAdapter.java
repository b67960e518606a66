/*
 * A PagerAdapter base that creates page views through createPageView. Views removed from the pager
 * are kept in a ViewRecycler, keyed by position and view type, and one is offered back as
 * convertView. The page objects are the views themselves. A data change first moves active views
 * to scrap, then calls the optional listener, and only then notifies the pager.
 */
package com.sysato.me.ui.view.autoscrollviewpager.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

    private final ViewRecycler viewCache;
    private DataSetChangeListener dataSetListener;

    public void setDataSetListener(DataSetChangeListener dataSetListener) {
        this.dataSetListener = dataSetListener;
    }

    public RecyclingPagerAdapter() {
        this(new ViewRecycler());
    }

    RecyclingPagerAdapter(ViewRecycler viewRecycler) {
        viewCache = viewRecycler;
        // Sizes the recycler's per-type scrap lists from getViewTypeCount, which is therefore
        // called during construction.
        viewCache.setViewTypeCount(getViewTypeCount());
    }

    @Override
    public void notifyDataSetChanged() {
        // Scrap handling and the listener run before super, so observers see the new data after
        // the cache has been updated.
        viewCache.moveActiveToScrap();
        if (dataSetListener != null) {
            dataSetListener.onDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // The scrap view for this position, or else any other view of the same type, is passed in
        // as convertView; subclasses may ignore it.
        final int viewType = getItemViewType(position);
        View view = null;
        // a view type of -1 is not recycled
        if (viewType != -1) {
            view = viewCache.getScrapView(position, viewType);
        }
        view = createPageView(position, view, container);
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        final View view = (View) object;
        container.removeView(view);
        final int viewType = getItemViewType(position);
        if (viewType != -1) {
            // The removed view is kept under its position, so the same page gets it back first.
            viewCache.addScrapView(view, position, viewType);
        }
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public abstract View createPageView(int position, View convertView, ViewGroup parent);

    public interface DataSetChangeListener {

        public void onDataSetChanged();
    }
}
