/*
 * Shows suggested users as list rows with an avatar, a name, optional info and a follow control,
 * or a single placeholder row when the list is empty. The users list must not be null, because the
 * count and type methods read its size directly. A followed user gets a status text in place of
 * the button; otherwise a button click hands the row's UserInfo to FollowClickListener.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

public class GuessLikeAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<UserInfo> users;
	private DisplayImageOptions options = ImageLoaderConfig.userAvatarOptions;
	private ImageLoader imageLoader;
	private FollowClickListener listener;
	
	public interface FollowClickListener{
		public void onFollowClick(UserInfo userInfo);
	}
	

	public GuessLikeAdapter(Context context, ArrayList<UserInfo> users,
			FollowClickListener listener) {
		this.context = context;
		this.users = users;
		this.imageLoader = ImageLoader.getInstance();
		this.listener = listener;
		
	}

	@Override
	public int getCount() {
		// An empty list still reports one row, so the placeholder layout appears.
		int count = users.size();
		if (count == 0) {
			return 1;
		} else {
			return count;
		}
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (users.size() == 0) {
			return -1;
		} else {
			return position;
		}
	}

	@Override
	public int getItemViewType(int position) {
		int size = users.size();
		if (size == 0) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Separate types keep placeholder views from being reused for user rows, and getView
		// relies on the ViewHolder tag of those user rows.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (convertView == null) {
			if (type == 0) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_no_data_to_show, null);
			} else {
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_guess_like, null);
				ViewHolder holder = new ViewHolder();
				holder.icon = (CircleImageView) convertView.findViewById(R.id.public_account_like_item_user_icon);
				holder.badge = (ImageView) convertView.findViewById(R.id.public_account_like_item_public_account_icon);
				holder.title = (TextView) convertView.findViewById(R.id.public_account_like_item_title);
				holder.info = (TextView) convertView.findViewById(R.id.public_account_like_item_info);
				holder.status = (TextView) convertView.findViewById(R.id.public_account_like_item_status);
				holder.followButton = (Button) convertView.findViewById(R.id.public_account_like_item_follow_btn);
				convertView.setTag(holder);
			}
		}

		if (type != 0) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			final UserInfo userInfo = users.get(position);
			// A null entry leaves the reused row showing its previous user's data.
			if (userInfo != null) {
				// 头像
				String iconTag = (String) holder.icon.getTag();
				// The image reloads only when the stored URL differs, ignoring case, from the
				// thumbnail URL, and the old load is cancelled first so it cannot fill the reused
				// view.
				String newIconUrl = userInfo.getThumbnailUrl();
				if (iconTag == null|| iconTag == null || !iconTag.equalsIgnoreCase(newIconUrl)) {
					imageLoader.cancelDisplayTask(holder.icon);
					imageLoader.displayImage(newIconUrl, holder.icon, this.options);
					holder.icon.setTag(newIconUrl);
				}
				
				// 用户昵称
				holder.badge.setVisibility(View.VISIBLE);
				holder.title.setText(userInfo.getDisplayName());

				// 个人信息
				if (TextUtils.isEmpty(userInfo.getAccountInfo())) {
					// GONE rather than INVISIBLE, so an empty info line takes no space.
					holder.info.setVisibility(View.GONE);
				} else {
					holder.info.setVisibility(View.VISIBLE);
					holder.info.setText(userInfo.getAccountInfo());
				}

				// 关注按钮操作
				if (userInfo.isFollowed()) {
					// Button and status swap by INVISIBLE, which keeps space for both in the
					// layout.
					holder.followButton.setVisibility(View.INVISIBLE);
					holder.status.setVisibility(View.VISIBLE);
					holder.status.setText(context.getResources().getString(R.string.public_account_followed_text));
				} else {
					holder.status.setVisibility(View.INVISIBLE);
					holder.followButton.setVisibility(View.VISIBLE);
					// Bound on each getView, so a reused button reports the current row's user and
					// not the one it was first made for.
					holder.followButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							listener.onFollowClick(userInfo);
						}
					});
				}

			}
		}

		return convertView;
	}

	/**
	 * Holds the six views that are looked up once for each inflated user row.
	 */
	static class ViewHolder {

		CircleImageView icon;
		ImageView badge;
		TextView title;
		TextView info;
		TextView status;
		Button followButton;

	}
}
