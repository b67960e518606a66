/*
 * Renders search results as rows with avatar, name and either an add button or a status label,
 * chosen from the user's id and friend status. Each row's holder is built once with a click
 * handler on its add button. That handler reads the UserInfo stored on the button's tag and passes
 * it to the FriendSearchListener. setUsers replaces the list without notifying the list view, and
 * setListener must be called before an add button can be pressed. A null or empty list yields no
 * rows.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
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
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;

public class FriendSearchAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<UserInfo> users;
    private DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;
    private LayoutInflater inflater;
    private FriendSearchListener listener;

    public FriendSearchAdapter(Context context, ArrayList<UserInfo> users){

        this.context = context;
        this.users = users;
        this.inflater = LayoutInflater.from(context);
    }

    public void setUsers(ArrayList<UserInfo> users) {
        this.users = users;
    }

    @Override
    public int getCount() {
        if (users == null || users.size() == 0)
            return 0;
        else
            return users.size();
    }

    @Override
    public Object getItem(int position) {

        if (users == null || users.size() == 0)
            return null;
        else
            return users.get(position);
    }

    @Override
    public long getItemId(int position) {

        if(users == null || users.size() == 0)
            return -1;
        else
            return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FriendSearchViewHolder viewHolder;

        if(convertView == null){

            convertView = inflater.inflate(R.layout.list_item_friend_search, null);
            viewHolder = new FriendSearchViewHolder();
            viewHolder.avatar = (CircleImageView)convertView.findViewById(R.id.item_search_friend_icon);
            viewHolder.nameView = (TextView)convertView.findViewById(R.id.item_search_friend_name);
            viewHolder.addButton = (Button)convertView.findViewById(R.id.item_search_friend_add);
            // One handler per row view; it reads the user from the button tag at click time rather
            // than capturing one, so it still acts on the right user after the row is recycled.
            viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    UserInfo user = (UserInfo)v.getTag();
                    listener.onAddFriend(user);
                }
            });
            viewHolder.statusView = (TextView)convertView.findViewById(R.id.item_search_friend_status);

            convertView.setTag(viewHolder);
        }
        else{
            viewHolder = (FriendSearchViewHolder) convertView.getTag();
        }

        UserInfo user = users.get(position);
        // The avatar is reloaded on every bind, with no comparison against the previous URL.
        ImageLoader.getInstance().displayImage(user.getThumbnailUrl(), viewHolder.avatar, displayOptions);
        viewHolder.nameView.setText(user.getDisplayName());

        //判断是否已经是朋友
        int friendStatus = user.getFriendStatus();

        // The current user's own row is checked first, so it shows the self label even when its
        // friend status would otherwise offer the add button.
        if (user.getUserId() == AppSettings.getInstance().getUserId()) {
            viewHolder.addButton.setVisibility(View.GONE);
            viewHolder.statusView.setVisibility(View.VISIBLE);
            viewHolder.statusView.setText(R.string.friend_status_self);
        } else if(4 == friendStatus || 1 == friendStatus){
            viewHolder.addButton.setVisibility(View.VISIBLE);
            viewHolder.addButton.setTag(user);
            viewHolder.statusView.setVisibility(View.GONE);
        }
        else{
            viewHolder.addButton.setVisibility(View.GONE);
            viewHolder.statusView.setVisibility(View.VISIBLE);
            // Status 0 shows added and 2 shows inviting; any other value clears the label so a
            // recycled row keeps no stale text.
            switch (friendStatus){
                case 0:
                    viewHolder.statusView.setText(R.string.friend_status_added);
                    break;
                case 2:
                    viewHolder.statusView.setText(R.string.friend_status_inviting);
                    break;
                default:
                    viewHolder.statusView.setText("");
                    break;
            }
        }

        return convertView;
    }

    public void setListener(FriendSearchListener listener) {
        this.listener = listener;
    }

    static class FriendSearchViewHolder{

        CircleImageView avatar;
        TextView nameView;
        Button addButton;
        TextView statusView;
    }

    public interface FriendSearchListener{

        public void onAddFriend(UserInfo user);
    }
}
