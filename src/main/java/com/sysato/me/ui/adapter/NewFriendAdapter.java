/*
 * Shows incoming friend entries with avatar, name, optional comment and either an approve button
 * or a status label, plus a single no-data row when the list is empty. The adapter is the click
 * listener for each row's avatar, name and approve button. Clicks read the UserInfo stored on the
 * clicked view's tag: the avatar or name opens FriendInfoActivity, and the button calls
 * NewFriendListener.onApprove. Two view types keep the placeholder and user layouts apart in
 * recycling. The user list must be non-null, since its size is read directly.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;

import java.util.ArrayList;

public class NewFriendAdapter extends BaseAdapter implements View.OnClickListener {

    public interface NewFriendListener {

        public void onApprove(UserInfo userInfo, String stamp,long reqesutId);
    }

    private ArrayList<UserInfo> users;
    private Context             context;
    private DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;
    private LayoutInflater      inflater;
    private NewFriendListener   listener;

    public NewFriendAdapter(Context context, ArrayList<UserInfo> users, NewFriendListener listener) {

        this.context = context;
        this.users = users;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {

        int count = users.size();
        // An empty list still reports one row, which getItemViewType turns into the placeholder.
        // Example: zero users gives a count of 1, and three users give 3.
        return count == 0 ? 1 : count;
    }

    @Override
    public Object getItem(int position) {

        return users.get(position);
    }

    @Override
    public long getItemId(int position) {

        return users.size() == 0 ? -1 : position;
    }

    @Override
    public int getItemViewType(int position) {

        // All positions share one type, since the list is either empty (one placeholder row) or
        // all users.
        return users.size() == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewFriendViewHolder viewHolder;
        View itemView;
        int itemViewType = getItemViewType(position);

        if (convertView == null) {
            if (itemViewType == 0) {
                // The placeholder has no holder or tag, and it is never cast, because type 0 rows
                // skip the binding below.
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_no_data_to_show, null);
            }
            else {
                itemView = inflater.inflate(R.layout.list_item_friends_new, null);
                viewHolder = new NewFriendViewHolder();
                viewHolder.avatar = (CircleImageView) itemView.findViewById(R.id.new_friend_icon);
                // All three clickable views share this adapter as listener, and onClick tells them
                // apart by view id.
                viewHolder.avatar.setOnClickListener(this);
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.new_friend_name);
                viewHolder.nameView.setOnClickListener(this);
                viewHolder.commentView = (TextView) itemView.findViewById(R.id.new_friend_comment);
                viewHolder.approveButton = (Button) itemView.findViewById(R.id.new_friend_approve_btn);
                viewHolder.approveButton.setOnClickListener(this);
                viewHolder.statusView = (TextView) itemView.findViewById(R.id.new_friend_friend_status);
                itemView.setTag(viewHolder);
            }
        }
        else {
            itemView = convertView;
        }

        if (itemViewType != 0) {

            viewHolder = (NewFriendViewHolder) itemView.getTag();
            // Cancelling first stops a load started for this view's previous user from landing
            // after the new one.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.avatar);

            UserInfo user = users.get(position);
            ImageLoader.getInstance().displayImage(user.getThumbnailUrl(), viewHolder.avatar, displayOptions);
            viewHolder.nameView.setText(user.getDisplayName());
            if (!TextUtils.isEmpty(user.getComment())) {
                viewHolder.commentView.setVisibility(View.VISIBLE);
                viewHolder.commentView.setText(user.getComment());
            }
            else {
                viewHolder.commentView.setVisibility(View.GONE);
            }

            int friendStatus = user.getFriendStatus();
            // Statuses 0 and 2 show a label (added or inviting) and hide the button with
            // INVISIBLE, which keeps its space in the row; only status 1 shows the approve button
            // and stores the user on it.
            switch (friendStatus) {
                case 0:
                    viewHolder.approveButton.setVisibility(View.INVISIBLE);
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.statusView.setText(R.string.friend_status_added);
                    break;
                case 1:
                    viewHolder.approveButton.setVisibility(View.VISIBLE);
                    viewHolder.statusView.setVisibility(View.INVISIBLE);
                    viewHolder.approveButton.setTag(user);
                    break;
                case 2:
                    viewHolder.approveButton.setVisibility(View.INVISIBLE);
                    viewHolder.statusView.setVisibility(View.VISIBLE);
                    viewHolder.statusView.setText(R.string.friend_status_inviting);
                    break;
                default:
                    break;
            }

            // The user is placed on these tags after every bind so that the click handler reads
            // the row's current user.
            viewHolder.avatar.setTag(user);
            viewHolder.nameView.setTag(user);
            viewHolder.statusView.setTag(user);
        }

        return itemView;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.new_friend_icon:
            case R.id.new_friend_name:
                UserInfo user = (UserInfo) view.getTag();
                Intent intent = new Intent(context, FriendInfoActivity.class);
                intent.putExtra("user_info", user);
                context.startActivity(intent);
                break;
            case R.id.new_friend_approve_btn:
                user = (UserInfo) view.getTag();
                // The approve call is sent with an empty stamp and a request id of -1.
                listener.onApprove(user,"",-1L);
                break;
        }
    }

    static class NewFriendViewHolder {

        CircleImageView avatar;
        TextView        nameView;
        TextView        commentView;
        Button          approveButton;
        TextView        statusView;
    }
}
