/*
 * Feeds a sticky-header list of group members. Each row shows an avatar, a name, an owner or admin
 * badge, and either a selection check box or per-member action buttons chosen by the role passed
 * at construction. With role 2, the check box state comes from the checkedMembers map keyed by
 * user id. Other roles show buttons, which are hidden on the current user's own row and otherwise
 * set by updateActionButtons. Button taps go through each row's MemberViewHolder, which forwards
 * its bound position to the OnMemberActionListener. Header ids put owners under 0 and everyone
 * else under the first character of their sort key.
 */
package com.sysato.me.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class GroupMemberAdapter2 extends BaseAdapter implements StickyListHeadersAdapter {

    private Context context;
    private ArrayList<SortGroupMember> members;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions memberIconOptions = ImageLoaderConfig.userAvatarOptions;

    /**
     * Used only in the owner header text. Set it with setMemberCount before the list draws,
     * otherwise the header shows 0.
     */
    private int memberCount;
    /**
     * Keys are user ids. The map is kept by reference, so changes the caller makes to it appear on
     * the next redraw without calling the setter again.
     */
    private Map<Long, GroupMemberInfo> checkedMembers;
    private OnMemberActionListener listener;
    /**
     * Fixed at construction. The value 2 selects check-box mode; 0 and 1 pick a button set in
     * updateActionButtons; any other value hides the buttons.
     */
    private int role;

    public GroupMemberAdapter2(Context context, int role, ArrayList<SortGroupMember> members) {
        this.role = role;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = ImageLoader.getInstance();
        this.members = members;
    }

    public GroupMemberAdapter2(Context context, ArrayList<SortGroupMember> members) {
        // Defaults to role 0, the friend-action buttons.
        this(context, 0, members);
    }

    public void setCheckedMembers(Map<Long, GroupMemberInfo> checkedMembers) {
        // Does not refresh the list. The caller must call notifyDataSetChanged for visible rows to
        // update.
        this.checkedMembers = checkedMembers;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public void setListener(OnMemberActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (members == null || members.isEmpty()) {
            return 0;
        } else {
            return members.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (members == null || members.isEmpty()) {
            return null;
        } else {
            // There is no bounds check here, so a position past the end throws.
            return members.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MemberViewHolder holder = null;
        View itemView = convertView;

        // The holder and the four button listeners are created once per inflated row and survive
        // recycling through the view's tag.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.list_item_group_member, null);

            holder = new MemberViewHolder();

            holder.checkbox = (ImageView) itemView.findViewById(R.id.item_group_member_checkbox);
            holder.head = (CircleImageView) itemView.findViewById(R.id.item_group_member_head);
            holder.roleLabel = (TextView) itemView.findViewById(R.id.item_group_member_role);
            holder.name = (TextView) itemView.findViewById(R.id.item_group_member_name);
            holder.buttonLayout = (RelativeLayout) itemView.findViewById(R.id.item_group_member_button_layout);
            holder.addFriendButton = (TextView) itemView.findViewById(R.id.item_group_member_add_friend);
            holder.addFriendButton.setOnClickListener(holder);
            holder.sendMessageButton = (TextView) itemView.findViewById(R.id.item_group_member_send_message);
            holder.sendMessageButton.setOnClickListener(holder);
            holder.setAdminButton = (TextView) itemView.findViewById(R.id.item_group_member_set_admin);
            holder.setAdminButton.setOnClickListener(holder);
            holder.disableAdminButton = (TextView) itemView.findViewById(R.id.item_group_member_disable_admin);
            holder.disableAdminButton.setOnClickListener(holder);
            holder.friendStatusText = (TextView) itemView.findViewById(R.id.item_group_member_friend_inviting);

            itemView.setTag(holder);
        } else {
            holder = (MemberViewHolder) itemView.getTag();
        }

        // With no data, the row is returned without being bound.
        if (members == null || members.isEmpty()) {
            return itemView;
        }

        // Saved so that a button tap reports the row's current position, not the position it had
        // before recycling.
        holder.position = position;

        SortGroupMember item = members.get(position);

        GroupMemberInfo groupMember = item.groupMember;

        // selection mode: show check boxes instead of action buttons
        if (role == 2) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.buttonLayout.setVisibility(View.GONE);

            // A null map means nothing is selected. Otherwise a row is checked when its member's
            // user id is a key in the map.
            if (checkedMembers == null) {
                holder.checkbox.setSelected(false);
            } else {
                holder.checkbox.setSelected(checkedMembers.containsKey(groupMember.getUserInfo()
                        .getUserId()));
            }
        } else {
            holder.checkbox.setVisibility(View.GONE);

            //如果用户是自己的话，则不显示按钮
            if (groupMember.getUserInfo().getUserId() == AppSettings.getInstance().getUserId()) {
                holder.buttonLayout.setVisibility(View.GONE);
            } else {
                holder.buttonLayout.setVisibility(View.VISIBLE);
                updateActionButtons(groupMember, holder);
            }
        }

        // The head's tag stores the last requested avatar URL. A case-insensitive match skips the
        // reload; a mismatch cancels the old load before starting the new one.
        String url = (String) holder.head.getTag();

        if (url == null || !url.equalsIgnoreCase(groupMember.getIconUrl())) {
            imageLoader.cancelDisplayTask(holder.head);
            imageLoader.displayImage(groupMember.getIconUrl(), holder.head, memberIconOptions);
            holder.head.setTag(groupMember.getIconUrl());
        }

        holder.name.setText(groupMember.getDisplayName());

        // Owner takes precedence over admin. The GONE branch is needed to clear a badge left on a
        // recycled row.
        if (groupMember.isGroupOwner()) {
            holder.roleLabel.setVisibility(View.VISIBLE);
            holder.roleLabel.setBackgroundResource(R.drawable.group_owner_btn_bg);
            holder.roleLabel.setText(R.string.group_member_list_owner_text);
        } else if (groupMember.isGroupAdmin()) {
            holder.roleLabel.setVisibility(View.VISIBLE);
            holder.roleLabel.setBackgroundResource(R.drawable.group_admin_btn_bg);
            holder.roleLabel.setText(R.string.group_member_list_admin_text);
        } else {
            holder.roleLabel.setVisibility(View.GONE);
        }

        return itemView;
    }

    /**
     * Sets button visibility for a row that is not the current user's. Each branch hides the
     * buttons of the other branch, because the row may last have shown a different member.
     */
    private void updateActionButtons(GroupMemberInfo member, MemberViewHolder holder) {

        // friend actions
        if (role == 0) {
            holder.buttonLayout.setVisibility(View.VISIBLE);
            holder.setAdminButton.setVisibility(View.GONE);
            holder.disableAdminButton.setVisibility(View.GONE);
            // Looks up the member in the local friend data by user id. A missing entry or status 4
            // shows only the add-friend button.
            UserInfo userInfo = FriendManager.getInstance().getUserInfo(
                    member.getUserInfo().getUserId());

            if (userInfo != null && userInfo.getFriendStatus() != 4) {
                // Status 0 shows the send-message button, while 2 and 1 show the inviting and
                // pending labels. Any other status changes none of these three views.
                if (userInfo.getFriendStatus() == 0) {
                    holder.sendMessageButton.setVisibility(View.VISIBLE);
                    holder.addFriendButton.setVisibility(View.GONE);
                    holder.friendStatusText.setVisibility(View.GONE);
                } else if (userInfo.getFriendStatus() == 2) {
                    holder.sendMessageButton.setVisibility(View.GONE);
                    holder.addFriendButton.setVisibility(View.GONE);
                    holder.friendStatusText.setVisibility(View.VISIBLE);
                    holder.friendStatusText.setText(R.string.friend_status_inviting);
                } else if (userInfo.getFriendStatus() == 1) {
                    holder.sendMessageButton.setVisibility(View.GONE);
                    holder.addFriendButton.setVisibility(View.GONE);
                    holder.friendStatusText.setVisibility(View.VISIBLE);
                    holder.friendStatusText.setText(R.string.friend_status_pending);
                }
            } else {
                holder.sendMessageButton.setVisibility(View.GONE);
                holder.addFriendButton.setVisibility(View.VISIBLE);
                holder.friendStatusText.setVisibility(View.GONE);
            }
        // admin management actions
        } else if (role == 1) {
            holder.buttonLayout.setVisibility(View.VISIBLE);
            holder.sendMessageButton.setVisibility(View.GONE);
            holder.addFriendButton.setVisibility(View.GONE);
            holder.friendStatusText.setVisibility(View.GONE);
            // Owners get neither admin button, admins get only the revoke button, and plain
            // members get only the promote button.
            if (member.isGroupOwner()) {
                holder.setAdminButton.setVisibility(View.GONE);
                holder.disableAdminButton.setVisibility(View.GONE);
            } else if (member.isGroupAdmin()) {

                holder.setAdminButton.setVisibility(View.GONE);
                holder.disableAdminButton.setVisibility(View.VISIBLE);
            } else {

                holder.setAdminButton.setVisibility(View.VISIBLE);
                holder.disableAdminButton.setVisibility(View.GONE);
            }
        } else {
            // Reached for roles other than 0 and 1.
            holder.buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the sticky header for the section holding position, reusing a passed-in header view
     * and its HeaderHolder. An owner row, or a position past the end, shows the owner title
     * formatted with memberCount. Any other row shows the first character of its sortKey, so "Lin"
     * gives "L". An empty sortKey throws.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        View headerView = convertView;
        HeaderHolder headerHolder = null;

        if (null == headerView) {
            headerView = inflater.inflate(R.layout.layout_index_header_view, null);

            headerHolder = new HeaderHolder();
            headerHolder.headerText = (TextView) headerView.findViewById(R.id.index_header_text);
            headerView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder) headerView.getTag();
        }

        if (position < members.size()) {
            SortGroupMember sortGroupMember = members.get(position);
            if (sortGroupMember.groupMember.isGroupOwner()) {
                headerHolder.headerText.setText(String.format(
                        context.getString(R.string.group_member_list_owner_sort_text), this.memberCount));
            } else {
                headerHolder.headerText.setText(sortGroupMember.sortKey.substring(0, 1));
            }
        } else {
            headerHolder.headerText.setText(String.format(
                    context.getString(R.string.group_member_list_owner_sort_text), this.memberCount));
        }

        return headerView;
    }

    /**
     * Owners map to 0; others map to the char code of the first character of sortKey, so "Mia"
     * gives 77. Consecutive rows with the same id share one header, so each section appears once
     * only if the list is ordered by these ids.
     */
    @Override
    public long getHeaderId(int position) {
        SortGroupMember member = members.get(position);
        return member.groupMember.isGroupOwner() ? 0 : member.sortKey.charAt(0);
    }

    /**
     * Holds one row's views and is the click listener for its four action buttons. It forwards the
     * bound position to whichever listener the adapter holds at tap time.
     */
    class MemberViewHolder implements View.OnClickListener {

        int position;
        ImageView checkbox;
        CircleImageView head;
        TextView roleLabel;
        TextView name;
        RelativeLayout buttonLayout;
        TextView sendMessageButton;
        TextView addFriendButton;
        TextView setAdminButton;
        TextView disableAdminButton;
        TextView friendStatusText;

        @Override
        public void onClick(View arg0) {

            // Taps are dropped while no listener is set.
            if (listener != null) {
                switch (arg0.getId()) {
                    case R.id.item_group_member_add_friend: {
                        listener.onAddFriend(this.position);
                    }
                        break;
                    case R.id.item_group_member_send_message: {
                        listener.onSendMessage(this.position);
                    }
                        break;
                    case R.id.item_group_member_set_admin: {
                        listener.onSetAdmin(this.position);
                    }
                        break;
                    case R.id.item_group_member_disable_admin: {
                        listener.onDisableAdmin(this.position);
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class HeaderHolder {

        TextView headerText;
    }

    /**
     * Callbacks receive the adapter position. Pass it to getItem to find the SortGroupMember.
     */
    public static interface OnMemberActionListener {
        public void onAddFriend(int position);

        public void onSendMessage(int position);

        public void onSetAdmin(int postion);

        public void onDisableAdmin(int postion);
    }
}
