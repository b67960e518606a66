/*
 * Binds follower UserInfo entries to rows inflated from list_item_follower, caching the avatar,
 * name and icon views in a FollowerViewHolder stored as the row's tag. The avatar view's own tag
 * remembers which thumbnail URL it was last given, so a recycled row starts a new image load only
 * when the URL changes. A null or empty list shows no rows, and a role of 1 makes the extra icon
 * visible.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

public class FollowerAdapter extends BaseAdapter {

    private ArrayList<UserInfo> users;
    private Context             context;
    private ImageLoader         imageLoader;
    /**
     * Shared avatar display options from ImageLoaderConfig, used for every load in this adapter.
     */
    private DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;

    public FollowerAdapter(Context context, ArrayList<UserInfo> users) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.users = users;
    }

    @Override
    public int getCount() {
        if (users == null || users.size() == 0) {
            return 0;
        }
        else {
            return users.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (users == null || users.size() == 0) {
            return null;
        }
        else {
            return users.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (users == null || users.size() == 0) {
            return -1;
        }
        else {
            return position;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_follower, null);
            FollowerViewHolder viewHolder = new FollowerViewHolder();
            viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.item_follower_head);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_follower_name);
            viewHolder.iconView = (ImageView)convertView.findViewById(R.id.item_follower_icon);

            // The holder is attached only when the row is first inflated; recycled rows read it
            // back through getTag below.
            convertView.setTag(viewHolder);
        }

        FollowerViewHolder viewHolder = (FollowerViewHolder) convertView.getTag();

        if (users != null && !users.isEmpty()) {

            UserInfo userInfo = users.get(position);

            if (userInfo != null) {

                String oldUrl = (String) viewHolder.avatar.getTag();
                String newUrl = userInfo.getThumbnailUrl();

                // Example: a recycled row last showed "a.jpg" and the new user has "A.JPG"; the
                // comparison ignores case, so no reload happens. When the URLs differ, the pending
                // load on this view is cancelled first so an older image cannot arrive after the
                // new one, then the new URL is stored as the tag.
                if (oldUrl == null || !oldUrl.equalsIgnoreCase(newUrl)) {
                    imageLoader.cancelDisplayTask(viewHolder.avatar);
                    imageLoader.displayImage(newUrl, viewHolder.avatar, displayOptions);
                    viewHolder.avatar.setTag(newUrl);
                }

                viewHolder.nameView.setText(userInfo.getDisplayName());

                // Role 1 shows the icon and every other role hides it with GONE, so a recycled row
                // bound to a non-null user does not carry over the previous icon state.
                if (1 == userInfo.getRole()) {
                    viewHolder.iconView.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.iconView.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    class FollowerViewHolder {
        CircleImageView avatar;
        TextView        nameView;
        ImageView       iconView;
    }
}
