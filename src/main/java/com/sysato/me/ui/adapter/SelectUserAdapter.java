/*
 * Backs a selection list in which optional section headers come first and sorted users follow.
 * Positions below the header count map to headers, and later positions map to users by subtracting
 * that count; getCount, getItem, getItemId and getView all apply the same offset. User rows show a
 * letter divider where the first character of the sort key changes, plus an avatar, a name and a
 * checkbox. The checkbox state comes from the disabled and selected maps, both keyed by user id.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.SortUserInfo;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectUserAdapter extends BaseAdapter {
	
	private ArrayList<SortUserInfo>			sortedUsers = new ArrayList<SortUserInfo>();
	private ArrayList<SectionHeader>		headers;
	private HashMap<Long, UserInfo>			disabledUsers = new HashMap<Long, UserInfo>();
	private HashMap<Long, UserInfo>			selectedUsers = new HashMap<Long, UserInfo>();
	private Context							context;
	
	public SelectUserAdapter(Context context, ArrayList<SortUserInfo> sortedUsers) {
		super();
		
		this.sortedUsers = sortedUsers;
		this.context = context;
	}
	
	public void setHeaders(ArrayList<SectionHeader> headers) {
		this.headers = headers;
	}
	
	public void setDisabledUsers(HashMap<Long, UserInfo> disabledUsers) {
		this.disabledUsers = disabledUsers;
	}
	
	public void setSelectedUsers(HashMap<Long, UserInfo> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}

	@Override
	public int getCount() {
		// Example: 2 headers and 5 users give 7 rows, and position 3 is user index 1.
		if ((this.headers != null) && !this.headers.isEmpty()) {
			return this.headers.size() + this.sortedUsers.size();
		}
		
		return this.sortedUsers.size();
	}

	@Override
	public Object getItem(int position) {
		
		if ((this.headers != null) && !this.headers.isEmpty()) {
			if (position < this.headers.size()) {
				return this.headers.get(position);
			}
			
			position -= this.headers.size();
			return this.sortedUsers.get(position);
		}
		
		return this.sortedUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		if ((this.headers != null) && !this.headers.isEmpty()) {
			if (position < this.headers.size()) {
				// Header rows get id -1, and user rows use their index into sortedUsers, so
				// position 3 in the example gives id 1.
				return -1;
			}
			
			position -= this.headers.size();
			return position;
		}
		
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		if ((this.headers != null) && !this.headers.isEmpty() && (position < this.headers.size())) {
			return 0;
		}
		
		return 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		ViewHolder			holder;
		
		int type = this.getItemViewType(position);
		if (view == null) {
			view = this.createItemView(type);
			holder = new ViewHolder();
			this.bindHolder(view, holder, type);

			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		if (type == 0) {
			SectionHeader header = headers.get(position);
			holder.text.setText(header.title);
			// The header's tag is copied to the holder, and code that holds the row view can read
			// it back through getTag.
			holder.tag = header.tag;
		} else {
			if ((this.headers != null) && !this.headers.isEmpty()) {
				position -= this.headers.size();
			}
			
			SortUserInfo sortUserInfo = this.sortedUsers.get(position);
			// Each sortKey must be non-empty, since substring(0, 1) is taken. With keys Alice,
			// Andy and Bob, the divider shows A on Alice, is hidden on Andy and shows B on Bob.
			if ((position == 0) || !sortUserInfo.sortKey.substring(0, 1).equals(this.sortedUsers.get(position -1).sortKey.substring(0, 1))) {
				holder.sortLayout.setVisibility(View.VISIBLE);
				holder.sortText.setText(sortUserInfo.sortKey.substring(0, 1));
			} else {
				holder.sortLayout.setVisibility(View.GONE);
			}
			
			holder.text.setText(sortUserInfo.userInfo.getDisplayName());
			
			String iconTag = (String) holder.avatar.getTag();
			String iconUrl = sortUserInfo.userInfo.getThumbnailUrl();
			// A load starts unless the avatar's tag already equals the thumbnail URL, ignoring
			// case, and any pending load for the view is cancelled first.
			if (iconTag == null || !iconTag.equalsIgnoreCase(iconUrl)) {
				ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
				ImageLoader.getInstance().displayImage(iconUrl, holder.avatar, ImageLoaderConfig.userAvatarOptions);
			}
			
			// Disabling takes precedence over selection; for a disabled user, only the enabled
			// flag is changed and the selected flag is not touched.
			if ((this.disabledUsers != null) && (this.disabledUsers.containsKey(sortUserInfo.userInfo.getUserId()))) {
				holder.checkBox.setEnabled(false);
			} else {
				
				if ((this.selectedUsers != null) && (this.selectedUsers.containsKey(sortUserInfo.userInfo.getUserId()))) {
					holder.checkBox.setEnabled(true);
					holder.checkBox.setSelected(true);
				} else {
					holder.checkBox.setEnabled(true);
					holder.checkBox.setSelected(false);
				}
			}
		}
		
		return view;
	}

	/**
	 * Picks the layout for the view type; bindHolder then looks up the matching ids and leaves the
	 * user-only fields null for headers.
	 */
	private View createItemView(int type) {
		
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view;
		
		if (type == 0) {
			view = inflater.inflate(R.layout.list_select_group_view, null);
		} else {
			view = inflater.inflate(R.layout.list_select_item_view, null);
		}
		
		return view;
	}
	
	private void bindHolder(View view, ViewHolder holder, int type) {
		
		if (type == 0) {
			holder.text = (TextView) view.findViewById(R.id.select_group_info_tv);
		} else {
			holder.text = (TextView) view.findViewById(R.id.select_item_info_tv);
			holder.avatar = (CircleImageView) view.findViewById(R.id.select_item_icon_riv);
			holder.checkBox = (ImageView) view.findViewById(R.id.select_item_select_btn);
			holder.sortLayout = (LinearLayout) view.findViewById(R.id.select_item_sort_ly);
			holder.sortText = (TextView) view.findViewById(R.id.select_item_sort_tv);
		}
	}
	
	/**
	 * Pairs a header's display text with an arbitrary tag that is handed to the row's ViewHolder.
	 */
	public static class SectionHeader {
		
		private String			title;
		private Object			tag;
		
		public SectionHeader(String title, Object tag) {
			super();
			this.title = title;
			this.tag = tag;
		}
	}
	
	public class ViewHolder {
		
		ImageView				checkBox;
		CircleImageView			avatar;
		TextView				text;
		LinearLayout			sortLayout;
		TextView				sortText;
		Object					tag;
		
		public Object getTag() {
			return this.tag;
		}
	}
}
