/*
 * Feeds a list view with caller-supplied header views first and data rows after them, where each
 * data object is either a PublishInfo or a DamNative.DamNativeContent ad. Any position below
 * headerViews.size() maps straight to a header view, and every later position is shifted down by
 * that count before items is indexed. getViewTypeCount numbers each distinct header class in
 * viewTypeIds and getItemViewType reads that map back, so the count has to be taken before header
 * types are asked for. All data rows share the ActivityListItemView type, and any ad left on a
 * recycled row is unbound before the new row is bound.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltenor.lib.DamNative;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.view.listitemview.ActivityListItemView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderItemAdapter extends BaseAdapter {

    private List<Object> items;
    private Context context;
    private int bottomPadding;
    /**
     * Stays null when the three-argument constructor is used, and getView then passes null to
     * every row.
     */
    private ActivityListItemView.ErrorActionListener errorListener;

    private List<View> headerViews;
    /**
     * Maps a header's class simple name to its view type id; ids start at 1 because type 0 belongs
     * to data rows.
     */
    private Map<String, Integer> viewTypeIds;

    public HeaderItemAdapter(Context context, List<Object> items,
                             int bottomPadding, ActivityListItemView.ErrorActionListener listener) {
        super();
        this.items = items;
        this.context = context;
        this.bottomPadding = bottomPadding;
        this.errorListener = listener;
    }

    public HeaderItemAdapter(Context context, List<Object> items, int bottomPadding) {
        super();
        this.items = items;
        this.context = context;
        this.bottomPadding = bottomPadding;
    }

    public void setHeaderViews(List<View> views) {
        this.headerViews = views;
        // A null list turns header handling off, since every method tests headerViews for null
        // first.
        this.viewTypeIds = new HashMap<String, Integer>();
    }

    @Override
    public int getCount() {
        int c = this.items.size();
        c += (this.headerViews == null) ? 0 : this.headerViews.size();

        return c;
    }

    @Override
    public Object getItem(int i) {
        if (this.headerViews != null) {
            // Header positions become negative here, so the bounds check below returns null for
            // them as well as for positions past the end.
            i -= this.headerViews.size();
        }

        return i >= 0 && i < this.items.size() ? this.items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        if (this.headerViews != null) {
            i -= this.headerViews.size();
        }

        return i < this.items.size() ? -1 : i;
    }

    @Override
    public int getItemViewType(int position) {
        // 优先级
        if (this.headerViews != null) {
            if (position < this.headerViews.size()) {
                String key = this.headerViews.get(position).getClass().getSimpleName();
                // Headers of one class share a type id: with headers [A, B, A] the map holds A→1
                // and B→2, so positions 0, 1, 2 get types 1, 2, 1, while later data rows fall
                // through to BaseAdapter's type 0.
                return this.viewTypeIds.get(key);
            }

            position -= this.headerViews.size();
        }

        // 如果没有headerViews则默认为 0
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        if (this.headerViews != null) {
            this.viewTypeIds.clear();

            for (View v : this.headerViews) {
                String key = v.getClass().getSimpleName();
                if (!this.viewTypeIds.containsKey(key)) {
                    // Using size() + 1 gives the next unused id, so ids stay dense from 1 upward.
                    this.viewTypeIds.put(key, this.viewTypeIds.size() + 1);
                }
            }

            // One type for data rows plus one per distinct header class; the [A, B, A] example
            // gives 1 + 2 = 3.
            return super.getViewTypeCount() + this.viewTypeIds.size();
        }

        return super.getViewTypeCount();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PublishInfo publishInfo = null;

        if (this.headerViews != null) {
            // A header view is returned as it is and the recycled view is ignored for it.
            if (i < this.headerViews.size()) return this.headerViews.get(i);
            i -= this.headerViews.size();
        }

        ActivityListItemView itemView;
        if (view == null) {
            itemView = new ActivityListItemView(context);
        } else {
            // The cast holds because headers report their own types, so the recycled view for a
            // data row is always one created below.
            itemView = (ActivityListItemView) view;
        }

        itemView.setErrorActionListener(this.errorListener);
        // The ad container is hidden and any ad stored in tag by an earlier binding is unbound, so
        // a reused row does not keep showing an old ad.
        itemView.adContainerLayout.setVisibility(View.GONE);
        if (itemView.tag != null) {
            ((DamNative.DamNativeContent) itemView.tag).unbind(null);
        }

        if (i < this.items.size()) {
            Object item = this.items.get(i);
            if (item instanceof PublishInfo) {
                publishInfo = (PublishInfo) item;
                // Only a PublishInfo whose status equals 2 sets the bottom padding here.
                if (2 == publishInfo.getStatus()) {
                    itemView.setPadding(0, 0, 0, this.bottomPadding);
                }
            }
            if (item instanceof DamNative.DamNativeContent) {
                DamNative.DamNativeContent ad = (DamNative.DamNativeContent) item;
                itemView.adContainerLayout.setVisibility(View.VISIBLE);
                itemView.adImage.setVisibility(View.GONE);
                itemView.adTitleText.setVisibility(View.GONE);
                itemView.adContentText.setVisibility(View.GONE);
                // The ad draws into adContainerLayout with the view's own ad image and texts
                // hidden, and is stored in tag so the next reuse can unbind it.
                ad.bind(itemView.adContainerLayout);
                itemView.tag = ad;
            }
        }

        // publishInfo stays null for ad rows, so bindData then gets null together with the shifted
        // index.
        itemView.bindData(publishInfo, i);

        return itemView;
    }
}
