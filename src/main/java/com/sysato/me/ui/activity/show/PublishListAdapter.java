/*
 * Feeds a list of PublishInfo records to an Android list view, choosing a layout per record type
 * and wrapping each inflated row in a PublishListItemView kept as the row's tag, so recycled rows
 * skip inflation. getItemViewType maps a record type to an adapter view type, createItemView
 * inflates the matching layout, and toItemViewType turns the adapter type back into the code the
 * item view expects. Each new item view gets the shared item listener and playback tracker, and
 * every bound row is passed to the ScrollLoadListener with its position. Collapse flags come from
 * the map given to setCheckedStates, which getView reads for any record with text, so it must be
 * set before such rows are shown.
 */
package com.sysato.me.ui.activity.show;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.base.ScrollLoadListener;
import com.sysato.me.ui.view.listener.UserInfoListener;
import com.sysato.me.ui.view.listitemview.PublishListItemView;
import com.sysato.me.audio.PlaybackTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishListAdapter extends BaseAdapter {

    private static final String LOG_TAG = PublishListAdapter.class.getSimpleName();

    private Context                                 context;
    private List<PublishInfo>                       publishes;
    private PublishListItemView.PublishItemListener itemCallback;
    private PlaybackTracker                         callback;
    /**
     * Holds each item view created in getView; additions lock on the list itself.
     */
    private ArrayList<UserInfoListener>             listeners = new ArrayList<UserInfoListener>();

    private LayoutInflater                          inflater = null;
    public ScrollLoadListener                       recycler = null;

    /**
     * Collapse flags keyed by publish id; an id missing from the map is treated as collapsed
     * (true).
     */
    private HashMap<Long, Boolean>                  checkedStates;

    public boolean expanded = false;

    public PublishListAdapter(Context context, List<PublishInfo> publishes, PublishListItemView.PublishItemListener callback) {
        this.context = context;
        this.publishes = publishes;
        this.itemCallback = callback;

        inflater = LayoutInflater.from(this.context);

        recycler = new ScrollLoadListener();
    }

    public void setCallback(PlaybackTracker listener) {
        this.callback = listener;
    }

    public void setCheckedStates(HashMap<Long, Boolean> states) {
        this.checkedStates = states;
    }

    @Override
    public int getCount() {
        return publishes.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end yield null instead of throwing.
        return position < publishes.size() ? publishes.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, not the publish id; -1 past the end.
        return position < publishes.size() ? position : -1;
    }

    /**
     * Record type 2 becomes view type 1, 3 stays 3, 5 becomes 4, and any other type or an
     * out-of-range position becomes 5, all inside the 0 to 5 range that getViewTypeCount allows.
     */
    @Override
    public int getItemViewType(int position) {

        // 5 is the view type for unknown items
        if (position >= publishes.size()) {
            return 5;
        }

        PublishInfo publish = publishes.get(position);
        switch (publish.getType()) {
        case 2: {
            return 1;
        }
        case 3:
            return 3;
        case 5:
            return 4;
        default: {
            return 5;
        }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        PublishListItemView view = null;

        // A fresh row inflates its layout and builds its item view; a recycled row reuses the item
        // view stored in its tag, since the framework hands back a view of the same type.
        if (convertView == null) {

            convertView = createItemView(type);
            
            view = new PublishListItemView(context, convertView, toItemViewType(type));
            view.setActionListener(itemCallback);
            view.setAudioPlayerListener2(callback);

            registerListener(view);

            convertView.setTag(view);

        } else {

            view = (PublishListItemView) convertView.getTag();
        }

        // Unknown-type rows are not bound and keep the placeholder layout.
        if (type != 5) {

            PublishInfo publish = publishes.get(position);

            view.bind(publish, position);

            if (!TextUtils.isEmpty(publish.getTextContent())) {
                // A publish with no entry in the map shows collapsed.
                Boolean state = checkedStates.get(publish.getId());
                if (state == null) {
                    state = true;
                }

                view.setTextCollapsed(state);
            }
        }

        // Runs for new and recycled rows alike, so the scroll listener always sees the view's
        // current position.
        recycler.registerItemCallback(position, view);

        return convertView;
    }
    
    /**
     * Adapter type 1 gives 2, 3 gives 3, 4 gives 5, anything else gives -1; e.g. a record of type
     * 5 gets adapter type 4 here and item code 5, which is the record type again.
     */
    private int toItemViewType(final int type) {
        
        switch (type) {
        case 1: {
            return 2;
        }
        case 3:
            return 3;
        case 4:
            return 5;
        default: {
            return -1;
        }
        }
    }
    
    private View createItemView(final int type) {
        
        View convertView = null;
        
        switch (type) {
        case 1: {
            convertView = inflater.inflate(R.layout.layout_publish_item_publish_content, null);
            break;
        }
        case 3:
            convertView = inflater.inflate(R.layout.layout_publish_item_vote_content, null);
            break;
        case 4:
            convertView = inflater.inflate(R.layout.layout_publish_item_show_notice_content, null);
            break;
        default: {
            convertView = inflater.inflate(R.layout.layout_publish_item_unknow_type, null);
        }
        }
        
        return convertView;
        
    }

    private void registerListener(UserInfoListener listener) {

        synchronized (listeners) {
            listeners.add(listener);
        }
    }
}
