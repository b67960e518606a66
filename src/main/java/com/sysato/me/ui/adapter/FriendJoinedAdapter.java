/*
 * Shows the users of a FriendPager as rows with avatar and name, or a single no-data row when the
 * pager is missing or empty. Two view types keep the placeholder and the user rows from being
 * recycled into each other, and getView picks the layout from getItemViewType. Avatar loads go
 * through a class-wide ImageLoader and options, and the avatar tag holds the last URL so repeated
 * loads are skipped. Tapping an avatar opens FriendInfoActivity for that user. setData only swaps
 * the pager reference and does not itself notify the list.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.data.user.FriendPager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;

public class FriendJoinedAdapter extends BaseAdapter
{

    private Context             context;
    private FriendPager       data;
    /**
     * Static, so every instance of this adapter shares the same loader singleton and options.
     */
    private static ImageLoader imageLoader           = ImageLoader.getInstance();
    private static DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;

    public FriendJoinedAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // One row is reported when there is no data so that the placeholder layout can fill the
        // list.
        if (data == null || data.size() == 0) {
            return 1;
        }
        else {
            return data.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (data == null || data.size() <= 0 || position >= data.size()) {
            return null;
        }
        else {
            return data.getUser(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (data == null || data.size() <= 0 || position >= data.size()) {
            return -1;
        }
        else {
            return position;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with an empty pager getCount returns 1 and position 0 lands here as type 0;
        // with three users, positions 0 to 2 reach type 1.
        if (data == null || data.size() <= 0 || position >= data.size()) {
            return 0; // None data.
        }
        else {
            return 1; // Data list.
        }
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value returned by getItemViewType to be below this count, and
        // the two types here are 0 and 1.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView;
        int itemViewType = getItemViewType(position);

        if (convertView == null) {
            if (itemViewType == 0) {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_no_data_to_show, null);
            }
            else {
                itemView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_friend_joined, null);
                FriendJoinedViewHolder viewHolder = new FriendJoinedViewHolder();
                viewHolder.avatar = (CircleImageView) itemView.findViewById(R.id.friend_joined_icon);
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.friend_joined_friend_name);
                // The time field of this layout is hidden, since this list shows only avatar and
                // name.
                itemView.findViewById(R.id.friend_joined_friend_time).setVisibility(View.GONE);

                itemView.setTag(viewHolder);
            }
        }
        else {
            itemView = convertView;
        }

        // Placeholder rows need no binding; only user rows read the holder and the pager.
        if (itemViewType != 0) {

            final FriendJoinedViewHolder viewHolder = (FriendJoinedViewHolder) itemView.getTag();

            final UserInfo userInfo = data.getUser(position);

            if (userInfo != null) {

                String oldUrl = (String) viewHolder.avatar.getTag();
                String newUrl = userInfo.getThumbnailUrl();

                // A missing or different URL cancels the view's pending load, starts the new one
                // and records the URL; an equal URL, ignoring case, leaves the current image.
                if (oldUrl == null || !oldUrl.equalsIgnoreCase(newUrl)) {
                    imageLoader.cancelDisplayTask(viewHolder.avatar);
                    imageLoader.displayImage(newUrl, viewHolder.avatar, displayOptions);
                    viewHolder.avatar.setTag(newUrl);
                }

                // The alias is shown when it is non-empty, otherwise the nickname.
                if(userInfo!=null && !TextUtils.isEmpty(userInfo.getAlias()))
                    viewHolder.nameView.setText(userInfo.getAlias());
                else
                    viewHolder.nameView.setText(userInfo.getNickName());

                // A new listener is set on every bind so the click captures the user at the row's
                // current position, not the one the recycled view first showed.
                viewHolder.avatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (userInfo != null) {
                            openFriendInfo(userInfo);
                        }
                        else {
                            openFriendInfo(userInfo);
                        }
                    }
                });
            }
        }

        return itemView;
    }

    private void openFriendInfo(UserInfo user) {
        Intent intent = new Intent(context, FriendInfoActivity.class);
        // The user goes under the "user_info" extra, the same key NewFriendAdapter uses when it
        // opens this activity.
        intent.putExtra("user_info", user);
        context.startActivity(intent);
    }

    public void setData(FriendPager data) {
        this.data = data;
    }

    private class FriendJoinedViewHolder
    {

        CircleImageView avatar;
        TextView        nameView;
    }

}
