/*
 * Binds a list of activity participants to rows that show an avatar, a display name, a relative
 * sign-up time and an optional call button. getView inflates a row once, keeps its views in a
 * ViewHolder stored as the row's tag, and rebinds that holder to the member at each position. The
 * holder also handles clicks, so it must always carry the member last bound to it.
 * setShowCallButton turns the call button on or off for all rows by refreshing the list.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.sysato.me.account.AccountManager;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityMemberAdapter extends BaseAdapter {

    private Context context;
    private List<ActivityMemberInfo> members;

    private static DisplayImageOptions userIconOptions = ImageLoaderConfig.userAvatarOptions;
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Read once in the constructor from the account's current user. A row whose member has this id
     * never shows the call button.
     */
    private long currentUserId;

    private boolean showCallButton = false;

    public ActivityMemberAdapter(Context context, ArrayList<ActivityMemberInfo> members) {
        super();
        this.context = context;
        this.members = members;

        // Needs a signed-in user at construction, since the result of getCurrentUser() is used
        // directly.
        currentUserId = AccountManager.getInstance().getCurrentUser().getUserId();
    }

    public void setShowCallButton(boolean showCallButton) {
        this.showCallButton = showCallButton;
        // Redraws the visible rows so that getView applies the new flag.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (this.members == null ? 0 : this.members.size());
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null instead of throwing.
        return this.members == null || position >= this.members.size() ? null : this.members
                .get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, or -1 past the end or when there is no list.
        return this.members == null || position >= this.members.size() ? -1 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View itemView = convertView;

        ViewHolder viewHolder = null;

        // Only a fresh row needs inflating and wiring. A recycled convertView already holds its
        // ViewHolder in the tag, with the listeners set on it.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_friend_joined, null);

            viewHolder = new ViewHolder();
            viewHolder.icon = (CircleImageView) itemView.findViewById(R.id.friend_joined_icon);
            viewHolder.icon.setOnClickListener(viewHolder);
            viewHolder.name = (TextView) itemView.findViewById(R.id.friend_joined_friend_name);
            viewHolder.time = (TextView) itemView.findViewById(R.id.friend_joined_friend_time);
            viewHolder.callButton = itemView.findViewById(R.id.friend_joined_friend_call_btn);
            viewHolder.callButton.setOnClickListener(viewHolder);

            itemView.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) itemView.getTag();

        ActivityMemberInfo  member = this.members.get(position);

        // Stored on the holder so that a later tap on this recycled row acts on this member and
        // not on the one the row showed before.
        viewHolder.member = member;

        // The icon's tag holds the URL last requested for it. A case-insensitive match skips the
        // reload, so rebinding the same member does not flicker.
        String url = (String) viewHolder.icon.getTag();
        String dest = member.userInfo == null ? null : member.userInfo.getIconUrl();

        if (url == null || !url.equalsIgnoreCase(dest)) {
            // Cancels any load still pending from the row's previous member, so a late result
            // cannot overwrite this avatar.
            imageLoader.cancelDisplayTask(viewHolder.icon);
            imageLoader.displayImage(dest, viewHolder.icon, userIconOptions);

            // When dest is null the tag becomes null, so such a row reloads on every bind.
            viewHolder.icon.setTag(dest);
        }

        viewHolder.name.setText(member.getDisplayName());
        String tp = context.getString(R.string.activity_enroll_time);
        // createTime is parsed as an ISO date, turned into a relative phrase, and then substituted
        // into the localized activity_enroll_time template.
        String time = String.format(tp, DateUtils.formatRelativeTime(DateUtils.parseIsoDate(member.createTime)));
        viewHolder.time.setText(time);

        //需要显示电话按钮，并且改成员的电话号码不为空，并且该成员不是当前的用户
        if (this.showCallButton && member.userInfo != null && member.userInfo.getUserId() != this.currentUserId && !TextUtils.isEmpty(member.getPhoneNum())) {
            // Both branches set visibility because a recycled row keeps the button state of its
            // last member.
            viewHolder.callButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.callButton.setVisibility(View.GONE);
        }

        return itemView;
    }

    /**
     * Holds a row's views and is the click listener for both its avatar and its call button,
     * choosing the action by the clicked view's id.
     */
    private class ViewHolder implements View.OnClickListener {

        CircleImageView icon;
        TextView name;
        TextView time;
        View callButton;

        ActivityMemberInfo member;

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.friend_joined_friend_call_btn: {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // Opens the app's own dialing screen through an ACTION_VIEW intent on a custom
                    // scheme. The member's phone number is appended unencoded as the phone_num
                    // query value.
                    intent.setData(Uri.parse("intracircle://dialing_phone/?phone_num=" + member.getPhoneNum()));
                    context.startActivity(intent);
                }
                    break;
                case R.id.friend_joined_icon: {

                    // A member without user info has no profile to open, so the tap is ignored.
                    if (member.userInfo != null) {
                        Intent intent = new Intent(context, FriendInfoActivity.class);
                        intent.putExtra("user_info", member.userInfo);
                        context.startActivity(intent);
                    }
                }
                    break;
                default:
                    break;
            }
        }
    }
}
