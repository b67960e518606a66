/*
 * A cache of page views set aside for reuse, with one SparseArray per view type keyed by page
 * position. setViewTypeCount must run first, since every other method uses the arrays it builds.
 * Views come in through addScrapView or moveActiveToScrap and leave through getScrapView, which
 * prefers the view cached for the same position. moveActiveToScrap ends by trimming each pile.
 */
package com.sysato.me.ui.view.autoscrollviewpager.adapter;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

class ViewRecycler {

    private int viewTypeCount;
    private SparseArray<View> defaultViews;
    /**
     * Index 0 of this array is the same list as defaultViews.
     */
    private SparseArray<View>[] typedViews;
    /**
     * Parallel arrays: slot i holds a view and its type, and a cleared slot holds null and -1.
     */
    private View[] activeViews = new View[0];
    private int[] activeViewTypes = new int[0];

    public void setViewTypeCount(int viewTypeCount) {
        // Rejects zero or negative counts, and each call replaces all cached views with fresh
        // empty lists.
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        defaultViews = scrapViews[0];
        typedViews = scrapViews;
    }

    protected boolean isTypeValid(int type) {
        return type >= 0;
    }

    View getScrapView(int position, int type) {
        // With one type the type argument is ignored. With several, a type outside 0 to count-1
        // yields null instead of failing.
        if (viewTypeCount == 1) {
            return pollScrapView(defaultViews, position);
        } else if (type >= 0 && type < typedViews.length) {
            return pollScrapView(typedViews[type], position);
        }
        return null;
    }

    void addScrapView(View scrap, int position, int type) {
        if (viewTypeCount == 1) {
            defaultViews.put(position, scrap);
        } else {
            typedViews[type].put(position, scrap);
        }
        // Clearing the accessibility delegate drops any delegate set on the view before it sits in
        // the cache; the call exists only from API 14.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }

    void moveActiveToScrap() {
        final View[] activeViews = this.activeViews;
        final int[] activeViewTypes = this.activeViewTypes;
        final boolean multipleViewTypes = viewTypeCount > 1;
        SparseArray<View> scrapViews = defaultViews;
        // Walks from the end. Cleared slots are skipped, views of negative type are dropped rather
        // than cached, and with several types the target list is chosen for each view.
        for (int i = activeViews.length - 1; i >= 0; i--) {
            final View victim = activeViews[i];
            if (victim != null) {
                int whichScrap = activeViewTypes[i];
                activeViews[i] = null;
                activeViewTypes[i] = -1;
                if (isTypeValid(whichScrap)) {
                    if (multipleViewTypes) {
                        scrapViews = typedViews[whichScrap];
                    }
                    scrapViews.put(i, victim);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        victim.setAccessibilityDelegate(null);
                    }
                }
            }
        }
        trimScrapViews();
    }

    private void trimScrapViews() {
        final View[] activeViews = this.activeViews;
        final int typeCount = this.viewTypeCount;
        final SparseArray<View>[] scrapViews = this.typedViews;

        // Each pile keeps at most as many views as there are active slots, and the surplus is
        // removed from the highest keys down. Example: 5 cached views and 3 slots remove the
        // entries at indices 4 and 3.
        final int maxItemCount = activeViews.length;

        for (int i = 0; i < typeCount; i++) {
            SparseArray<View> scrapPile = scrapViews[i];
            final int scrapCount = scrapPile.size();
            final int extras = scrapCount - maxItemCount;
            int slotIndex = scrapCount - 1;
            for (int j = 0; j < extras; j++) {
                scrapPile.remove(scrapPile.keyAt(slotIndex--));
            }
        }
    }

    /**
     * An exact position match is removed and returned. Otherwise the entry at the last index,
     * which is the highest position, is taken, so any cached view gets reused; an empty list gives
     * null.
     */
    static View pollScrapView(SparseArray<View> scrapViews, int position) {
        View result;

        final int size = scrapViews.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            // Remove from end
            final int index = size - 1;
            result = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
        } else {
            result = null;
        }
        return result;
    }
}
