/*
 * Shows one VoteListItemView per PublishInfo. Every getView call rebinds the listener and data and
 * registers the bound view with the public viewTracker under its position.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.base.ScrollLoadListener;
import com.sysato.me.ui.view.listitemview.VoteListItemView;

import java.util.List;

public class VoteListAdapter extends BaseAdapter {
	
	@SuppressWarnings("unused")
	private static final String TAG = VoteListAdapter.class.getSimpleName();
	
	private Context context;
	private List<PublishInfo> list;
	private VoteListItemView.PublishActionListener listener;
	
	/**
	 * Public so the owning screen can reach the tracker that getView fills with position-to-view
	 * registrations.
	 */
	public ScrollLoadListener viewTracker;
	
	public VoteListAdapter(Context context, List<PublishInfo> dataList, VoteListItemView.PublishActionListener listener) {
		this.context = context;
		this.list = dataList;
		this.listener = listener;
		
		viewTracker = new ScrollLoadListener();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < list.size() ? -1L : position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublishInfo info = null;
		// A position past the end of the list, or a null list, binds null info to the item.
		if ( list != null && position < list.size() ) {
			info = list.get(position);
		}
		
		final VoteListItemView item;
		if ( convertView == null ) {
			item = new VoteListItemView(context);
		} else {
			// Rows are the item views themselves, so a recycled convertView is cast back directly,
			// without a holder.
			item = (VoteListItemView) convertView;
		}
		
		item.setPublishActionListener(listener);
		item.setVoteItemView(item);
		item.bindPublishInfo(info, position);
		
		viewTracker.registerItemCallback(position, item);
		return item;
		
	}
}
