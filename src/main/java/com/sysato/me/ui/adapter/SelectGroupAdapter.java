/*
 * Lists groups with a thumbnail, a name and a selection marker. The marker is on when the map
 * given to setSelectedGroups holds the group's id. Views are inflated once and reused through a
 * ViewHolder tag.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.GroupInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectGroupAdapter extends BaseAdapter {
	
	/**
	 * The constructor replaces this empty list with its argument, so a null argument makes
	 * getCount throw.
	 */
	private ArrayList<GroupInfo>			groups = new ArrayList<GroupInfo>();
	private HashMap<Long, GroupInfo>		selectedGroups;
	private Context							context;
	
	public SelectGroupAdapter(Context context, ArrayList<GroupInfo> groups) {
		super();
		
		this.context = context;
		this.groups = groups;
	}
	
	/**
	 * Keeps the caller's map by reference; null means no group is marked.
	 */
	public void setSelectedGroups(HashMap<Long, GroupInfo> selectedGroups) {
		this.selectedGroups = selectedGroups;
	}

	@Override
	public int getCount() {
		return this.groups.size();
	}

	@Override
	public Object getItem(int position) {
		return this.groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder holder;
				
		if (view == null) {
			LayoutInflater			inflater = LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.list_select_group_item_view, null);
			holder = new ViewHolder();
			holder.selectButton = (ImageView) view.findViewById(R.id.select_item_select_btn);
			holder.avatar = (CircleImageView) view.findViewById(R.id.select_item_icon_riv);
			holder.name = (TextView) view.findViewById(R.id.select_item_info_tv);
			
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		GroupInfo g = this.groups.get(position);
		
		// A reload happens unless the avatar's tag equals the thumbnail URL, ignoring case, and
		// pending work for the view is cancelled first so a reused row cannot get a previous
		// group's image.
		String oldTag = (String) holder.avatar.getTag();
		String newTag = g.getThumbnailUrl();
		if (oldTag == null || !oldTag.equalsIgnoreCase(newTag)) {
			ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
			ImageLoader.getInstance().displayImage(newTag, holder.avatar, ImageLoaderConfig.groupAvatarOptions);
		}
		
		holder.name.setText(g.getName());
		
		// Both branches set the state, since a recycled row may carry the previous group's
		// selection.
		if ((this.selectedGroups != null) && this.selectedGroups.containsKey(g.getId())) {
			holder.selectButton.setSelected(true);
		} else {
			holder.selectButton.setSelected(false);
		}
		
		return view;
	}

	private class ViewHolder {
		
		ImageView				selectButton;
		CircleImageView			avatar;
		TextView				name;
	}
}
