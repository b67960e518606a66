/*
 * Lists permission groups by name with a selection marker, using the shared select-item layout
 * with its avatar hidden. A row is marked when the map given to setSelectedGroups holds the
 * group's id; without a map, no row is marked.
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
import com.sysato.me.model.response.PermissionGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionGroupAdapter extends BaseAdapter{
	private Context context;
	private ArrayList<PermissionGroup> groups;
	private HashMap<Long, PermissionGroup> selectedGroups;

	public PermissionGroupAdapter(Context context, ArrayList<PermissionGroup> groups) {
		this.context = context;
		this.groups = groups;
	}

	/**
	 * Stores the caller's map itself, so later changes to it show at the next getView.
	 */
	public void setSelectedGroups(HashMap<Long, PermissionGroup> selectedGroups) {
		this.selectedGroups = selectedGroups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_select_group_item_view, null);
			holder = new ViewHolder();
			// Tagging before the lookups works because the tag is the same holder object that is
			// filled in below.
			convertView.setTag(holder);
			holder.selectButton = (ImageView) convertView.findViewById(R.id.select_item_select_btn);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.select_item_icon_riv);
			// Hidden once at inflation; rows are only created here, so every row stays without an
			// avatar.
			holder.avatar.setVisibility(View.GONE);
			holder.name = (TextView) convertView.findViewById(R.id.select_item_info_tv);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PermissionGroup g = groups.get(position);

		holder.name.setText(g.getGroup_name());

		// The state is set both ways because the view may be recycled from a selected row.
		if ((selectedGroups != null) && selectedGroups.containsKey(g.getId())) {
			holder.selectButton.setSelected(true);
		} else {
			holder.selectButton.setSelected(false);
		}

		return convertView;
	}

	private class ViewHolder {

		ImageView selectButton;
		CircleImageView avatar;
		TextView name;
	}
}
