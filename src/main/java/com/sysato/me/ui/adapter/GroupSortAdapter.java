/*
 * Feeds a sticky-header list of groups. Each row is a GroupItemView filled from a SortGroup's
 * group, and each header is the first character of the group's sortKey. Consecutive rows that
 * share that character form one section, so the list is expected to be sorted by sortKey.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.SortGroup;
import com.sysato.me.ui.view.GroupItemView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupSortAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private LayoutInflater inflater;
    private ArrayList<SortGroup> groups;
    private Context context;

    public GroupSortAdapter(Context context, ArrayList<SortGroup> groups) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {

        return (position >= groups.size() ? null : groups.get(position));
    }

    @Override
    public long getItemId(int position) {

        return position >= groups.size() ? -1 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are GroupItemView instances built in code. The cast below assumes any convertView
        // came from this adapter.
        View itemView = convertView == null ? new GroupItemView(context) : convertView;

        GroupItemView groupItemView = (GroupItemView) itemView;

        SortGroup item = groups.get(position);

        groupItemView.setGroupInfo(item.group);

        return itemView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        View headerView = convertView;
        HeaderHolder headerHolder = null;

        if (null == headerView) {
            headerView = inflater.inflate(R.layout.layout_index_header_view, null);

            headerHolder = new HeaderHolder();
            headerHolder.headerText = (TextView) headerView.findViewById(R.id.index_header_text);
            headerView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder) headerView.getTag();
        }

        // A position past the end leaves the recycled header's old text.
        if (position < groups.size()) {
            SortGroup group = groups.get(position);
            headerHolder.headerText.setText(group.sortKey.substring(0, 1));
        }
        return headerView;
    }

    @Override
    public long getHeaderId(int position) {

        // The header id is the char code of the first character of sortKey, so "Design" gives 68.
        // An empty sortKey throws.
        return groups.get(position).sortKey.charAt(0);
    }

    private class HeaderHolder {

        TextView headerText;
    }
}
