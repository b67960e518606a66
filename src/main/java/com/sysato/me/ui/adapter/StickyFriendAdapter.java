/*
 * Feeds a StickyListHeaders list: getView binds a friend row with a name and a round avatar from
 * the shared ImageLoader. The library asks getHeaderId for each position to group rows and calls
 * getHeaderView for each group's header. Both header methods read the first character of sortKey,
 * so ids and labels always agree, and every sortKey must be non-empty. Grouping only works if
 * entries with equal first characters sit next to each other in the caller's list.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnevo.image.circle.CircleImageView;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.SortUserInfo;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Friend list under sticky letter headers. The list is the caller's own, sorted by sortKey; rows
 * sharing the first character of their sortKey share one header.
 */
public class StickyFriendAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private ArrayList<SortUserInfo> friends;
	private LayoutInflater inflater;

	public StickyFriendAdapter(Context context, ArrayList<SortUserInfo> friends) {
		this.inflater = LayoutInflater.from(context);
		this.friends = friends;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// MyFriendActivity indexes its list with this id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder;

		if (convertView == null) {
			// Inflated with no parent; the holder is stored in the tag so recycled rows skip the
			// lookups.
			convertView = inflater.inflate(R.layout.list_item_sticky_friend, null);
			holder = new FriendViewHolder();
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.sticky_friend_item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.sticky_friend_item_name);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}

		SortUserInfo friend = friends.get(position);
		holder.nameView.setText(friend.userInfo.getDisplayName());

		String url = friend.userInfo.getThumbnailUrl();
		// The avatar's tag keeps the last requested URL, so an unchanged friend is not reloaded
		// and a changed one cancels the pending load before starting the new one.
		String oldUrl = (String) holder.avatar.getTag();
		if (oldUrl == null || !oldUrl.equalsIgnoreCase(url)) {
			ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
			ImageLoader.getInstance().displayImage(url, holder.avatar, ImageLoaderConfig.userAvatarOptions);
			holder.avatar.setTag(url);
		}

		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TextView titleView;

		if (convertView == null) {
			// The header's tag is its TextView itself, so a recycled header only needs its text
			// reset.
			convertView = inflater.inflate(R.layout.layout_index_header_view, null);
			titleView = (TextView) convertView.findViewById(R.id.index_header_text);
			convertView.setTag(titleView);
		} else {
			titleView = (TextView) convertView.getTag();
		}

		titleView.setText(friends.get(position).sortKey.substring(0, 1));

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// The char is widened to its numeric code to form the id; for example, 'A' gives 65. Rows
		// with the same first character get the same id and share one header, while 'a' and 'A'
		// get different ids.
		return friends.get(position).sortKey.charAt(0);
	}

	private class FriendViewHolder {
		CircleImageView avatar;
		TextView nameView;
	}
}
