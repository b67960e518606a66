/*
 * A pager adapter over a list of slider items. It can loop by reporting a hundred times the item
 * count and folding positions back with modulo. Every change to the list or to the loop flag
 * notifies the adapter's observers, which also reaches the data set listener.
 */
package com.sysato.me.ui.view.autoscrollviewpager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sysato.me.ui.view.autoscrollviewpager.slider.SliderItem;

import java.util.ArrayList;

public class AutoScrollPagerAdapter extends RecyclingPagerAdapter {

    private boolean infiniteLoop;
    private ArrayList<SliderItem> items;

    public AutoScrollPagerAdapter(Context context) {
        this.infiniteLoop = true;
        this.items = new ArrayList<SliderItem>();
    }

    public int getItemCount() {
        return items.size();
    }

    public <T extends SliderItem> void addItem(T item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setInfinite(boolean infiniteLoop) {
        this.infiniteLoop = infiniteLoop;
        notifyDataSetChanged();
    }

    /**
     * Example with 3 items and looping on: position 151 maps to 151 % 3 = 1. Looping needs at
     * least one item here.
     */
    public int getRealPosition(int position) {
        if (!infiniteLoop) {
            return position;
        }

        return position % getItemCount();
    }

    @Override
    public int getCount() {

        if (infiniteLoop) {
            return getItemCount() * 100;
        } else {
            return getItemCount();
        }
    }

    @Override
    public View createPageView(int position, View convertView, ViewGroup parent) {

        // Returns the item's own view and ignores convertView, so recycled views are not reused
        // here.
        return this.items.get(getRealPosition(position)).getView();
    }
}
