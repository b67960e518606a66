/*
 * Renders each account through a view holder: the name, a round avatar loaded by the shared
 * ImageLoader, and a letter section bar. The bar appears only where an account's first sortKey
 * character differs from the row above, so the caller's list must already be sorted by sortKey for
 * each letter to appear once. Every sortKey must be non-empty, since its first character is taken
 * without a check.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnevo.image.circle.CircleImageView;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.SortUserInfo;

import java.util.ArrayList;

/**
 * Followed public accounts sorted by sortKey, with the initial letter shown on the first account
 * of each letter.
 */
public class PublicAccountAdapter extends BaseAdapter {

	private ArrayList<SortUserInfo> accounts;
	private LayoutInflater inflater;

	public PublicAccountAdapter(Context context, ArrayList<SortUserInfo> accounts) {
		this.inflater = LayoutInflater.from(context);
		this.accounts = accounts;
	}

	@Override
	public int getCount() {
		return accounts.size();
	}

	@Override
	public Object getItem(int position) {
		return accounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// PublicAccountListActivity indexes its list with this id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccountViewHolder holder;

		if (convertView == null) {
			// Inflated with no parent, so the list does not apply the row root's layout
			// parameters.
			convertView = inflater.inflate(R.layout.list_item_public_account, null);
			holder = new AccountViewHolder();
			holder.sortLayout = (LinearLayout) convertView.findViewById(R.id.public_account_item_sort_ly);
			holder.sortText = (TextView) convertView.findViewById(R.id.public_account_item_sort_tv);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.public_account_item_icon);
			holder.nameView = (TextView) convertView.findViewById(R.id.public_account_item_name);
			// The holder rides on the row's tag, so recycled rows skip the findViewById calls.
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
		}

		SortUserInfo account = accounts.get(position);
		String letter = account.sortKey.substring(0, 1);
		// Position 0 always shows its letter; for example, keys "Alpha", "Apple", "Beta" show A on
		// row 0, hide the bar on row 1 and show B on row 2.
		if (position == 0 || !letter.equals(accounts.get(position - 1).sortKey.substring(0, 1))) {
			holder.sortLayout.setVisibility(View.VISIBLE);
			holder.sortText.setText(letter);
		} else {
			// The bar is hidden explicitly because a recycled row may still show it from its last
			// item.
			holder.sortLayout.setVisibility(View.GONE);
		}

		holder.nameView.setText(account.userInfo.getDisplayName());

		String url = account.userInfo.getThumbnailUrl();
		// This is the avatar's own tag, separate from the row's holder tag, and it keeps the URL
		// last requested: rebinding the same user skips the reload, and a changed URL cancels the
		// pending load first.
		String oldUrl = (String) holder.avatar.getTag();
		if (oldUrl == null || !oldUrl.equalsIgnoreCase(url)) {
			ImageLoader.getInstance().cancelDisplayTask(holder.avatar);
			ImageLoader.getInstance().displayImage(url, holder.avatar, ImageLoaderConfig.userAvatarOptions);
			holder.avatar.setTag(url);
		}

		return convertView;
	}

	/**
	 * Holds the four child views that are found once for each inflated row.
	 */
	private class AccountViewHolder {
		LinearLayout sortLayout;
		TextView sortText;
		CircleImageView avatar;
		TextView nameView;
	}
}
