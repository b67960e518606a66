/*
 * Shows a list of PublishInfo drafts, one DraftboxItemView per row, building a view only when the
 * list has none to recycle and otherwise rebinding the draft at the given position. The drafts
 * list must be non-null. Positions past the end give a null item and an id of -1.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.view.DraftboxItemView;

import java.util.List;

public class DraftboxAdapter extends BaseAdapter
{

    private Context            context;
    private List<PublishInfo> drafts;

    public DraftboxAdapter(Context context, List<PublishInfo> drafts) {
        this.context = context;
        this.drafts = drafts;
    }

    @Override
    public int getCount() {
        return drafts.size();
    }

    @Override
    public Object getItem(int position) {
        return position >= drafts.size() ? null : drafts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position >= drafts.size() ? -1 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DraftboxItemView itemView;
        if (convertView == null) {
            itemView = new DraftboxItemView(context);
        }
        else {
            // Recycled views come from this method, so the cast matches and only setPublishInfo
            // has to run again.
            itemView = (DraftboxItemView) convertView;
        }

        itemView.setPublishInfo(drafts.get(position));
        
        return itemView;
    }
}
