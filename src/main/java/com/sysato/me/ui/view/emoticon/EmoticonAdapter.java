/*
 * Binds a list of EmoticonItem entries to cells. Each cell is inflated once, sized from
 * setItemSize and reused through a ViewHolder kept in the view tag. getView loads each item's
 * image through the shared EmoticonImageLoader, shows the item's name when titles are on, and
 * passes a tap on the cell to the registered EmoticonClickListener. Setters that change how cells
 * look call notifyDataSetChanged so that visible cells are bound again.
 */
package com.sysato.me.ui.view.emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import java.util.List;

public class EmoticonAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<EmoticonItem> emoticons;
	private int itemHeight = 0;
	private int itemIconSize = 0;
	private EmoticonClickListener clickListener;
	private boolean showTitle;
	
	public EmoticonAdapter(Context context, List<EmoticonItem> emoticons) {
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.emoticons = emoticons;
	}
	
	/**
	 * The icon area is the cell size minus the margin, e.g. size 90 and margin 20 give a 70 px
	 * square. Both values are read only when a new cell is inflated, so recycled cells keep the
	 * size they were built with.
	 */
	public void setItemSize(int size, int margin) {
		
		this.itemHeight = size;
		this.itemIconSize = size - margin;
		this.notifyDataSetChanged();
	}
	
	public void setOnEmoticonClickListener(EmoticonClickListener listener) {
		
		this.clickListener = listener;
	}
	
	public void setShowTitle(boolean showTitle) {
		
		this.showTitle = showTitle;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		
		return emoticons.size();
	}

	@Override
	public Object getItem(int position) {

		return emoticons.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	class ViewHolder {
		
		public ImageView icon;
		public TextView title;
		public LinearLayout content;
		public RelativeLayout root;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// A new cell is sized and has its child views looked up once; a recycled cell takes its
		// holder from the tag instead.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.layout_emoticon_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.rl_emoticon_item_icon);
			viewHolder.title = (TextView)convertView.findViewById(R.id.rl_emoticon_item_title);
			viewHolder.content = (LinearLayout)convertView.findViewById(R.id.rl_emoticon_item_content);
			viewHolder.root = (RelativeLayout)convertView.findViewById(R.id.rl_emoticon_item_root);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemIconSize,itemIconSize);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			viewHolder.content.setLayoutParams(lp);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		final EmoticonItem item = emoticons.get(position);
		if (item != null) {
			viewHolder.root.setBackgroundResource(R.drawable.emoticon_view_item_bg);
			EmoticonImageLoader.getInstance().displayImage(item.getUri(), viewHolder.icon);
			
			// The listener is attached again on every bind so a recycled cell reports the item now
			// at its position. The null check runs at tap time, so a listener set later still
			// works.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick(item);
					}
				}
			});
			
			// Visibility is set on every bind because a recycled cell may come from a bind with
			// the other title setting.
			viewHolder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
			if (showTitle) {
				viewHolder.title.setText(item.getName());
			}
		}
		return convertView;
	}

}
