/*
 * Binds each picked user in the caller's list to a recycled row whose round avatar is loaded
 * through the shared ImageLoader with the avatar options. The adapter keeps no copy, so the caller
 * changes the list itself and then notifies the adapter.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnevo.image.circle.CircleImageView;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

/**
 * Avatars of the users picked so far, in picking order, for a horizontal strip. The list is the
 * caller's own, so a position indexes it directly.
 */
public class HorizontalUserAdapter extends BaseAdapter {

	private ArrayList<UserInfo> users;
	private LayoutInflater inflater;

	public HorizontalUserAdapter(Context context, ArrayList<UserInfo> users) {
		this.inflater = LayoutInflater.from(context);
		this.users = users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_horizontal_user, parent, false);
		}

		// There is no view holder, so the avatar view is looked up again on every bind.
		CircleImageView avatar = (CircleImageView) convertView.findViewById(R.id.horizontal_user_item_icon);
		String url = users.get(position).getThumbnailUrl();
		// The avatar's tag holds the URL last requested for it, so a recycled row showing the same
		// user skips reloading. A first or different URL cancels the load still pending for that
		// view before starting the new one, so a late image cannot land on the reused row.
		String oldUrl = (String) avatar.getTag();
		if (oldUrl == null || !oldUrl.equalsIgnoreCase(url)) {
			ImageLoader.getInstance().cancelDisplayTask(avatar);
			ImageLoader.getInstance().displayImage(url, avatar, ImageLoaderConfig.userAvatarOptions);
			avatar.setTag(url);
		}

		return convertView;
	}
}
