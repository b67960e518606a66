/*
 * Shows join-request entries for groups, each with an icon, a name, the latest comment, and either
 * an approve button or a status label, in one of two layouts picked by mode. Mode 1 lists
 * applicants as users. Mode 2 mixes two kinds of entries: the current user's own requests, drawn
 * with the target group's icon and name, and other users' requests, drawn with the applicant and
 * the group name in the alias line. In each layout, status 0 gets the actionable view and status 1
 * a fixed status text. Approve taps go to the OnApproveListener given at construction. Icon taps
 * open a profile or a group detail screen.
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.response.GroupNewMember;
import com.sysato.me.model.response.GroupNewMemberComment;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;

import java.util.ArrayList;

public class GroupNewMemberAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<GroupNewMember> members;
    private LayoutInflater inflater;
    /**
     * Invoked directly by approve-button taps, so pass a non-null listener whenever rows can show
     * that button.
     */
    private OnApproveListener listener;
    private DisplayImageOptions userIconOptions = ImageLoaderConfig.userAvatarOptions;
    private DisplayImageOptions groupIconOptions = ImageLoaderConfig.groupAvatarOptions;

    /**
     * Chooses the layout in getView: 1 for applicant-only rows, 2 for the mixed layout. Other
     * values leave rows unbound beyond the per-row reset.
     */
    private int mode;

    public GroupNewMemberAdapter(Context context, ArrayList<GroupNewMember> members,
            OnApproveListener listener, int mode) {
        super();

        this.context = context;
        this.members = members;
        this.inflater = LayoutInflater.from(context);

        this.listener = listener;

        this.mode = mode;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, or -1 at or past the end.
        return (position >= members.size() ? -1 : position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated and its holder stored in the tag. A recycled row is reused as it
        // is.
        View itemView = null;
        if (convertView == null) {
            itemView = inflater.inflate(R.layout.list_item_group_members_new, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (CircleImageView) itemView.findViewById(R.id.new_group_member_icon);
            holder.name = (TextView) itemView.findViewById(R.id.new_group_member_name);
            holder.comment = (TextView) itemView.findViewById(R.id.new_group_member_comment);
            holder.approveButton = (Button) itemView
                    .findViewById(R.id.new_group_member_approve_btn);
            holder.status = (TextView) itemView.findViewById(R.id.new_group_member_status);
            holder.alias = (TextView) itemView.findViewById(R.id.new_group_member_alias);
            holder.statusRemind = (ImageView) itemView
                    .findViewById(R.id.new_group_member_status_remind);

            itemView.setTag(holder);
        } else {
            itemView = convertView;
        }

        ViewHolder holder = (ViewHolder) itemView.getTag();

        // Resets the recycled row: cancels the previous entry's avatar load, drops the old icon
        // click action and hides the reminder dot. The branches below set these only when they
        // apply.
        ImageLoader.getInstance().cancelDisplayTask(holder.icon);
        holder.icon.setOnClickListener(null);
        holder.statusRemind.setVisibility(View.GONE);

        GroupNewMember item = members.get(position);

        // New GroupInfo and UserInfo wrappers for this entry. They are final so that this row's
        // click listeners capture this entry's data.
        final GroupInfo info = new GroupInfo(item.getGroup());
        final UserInfo user = new UserInfo(item.getUser());

        GroupNewMemberComment comment = item.getLatest_comment();

        // The signed-in user's id. In mode 2 it decides whether the entry is the user's own
        // request.
        long userId = AppSettings.getInstance().getUserId();

        switch (mode) {
            // applicants shown as users only
            case 1: {
                ImageLoader.getInstance().displayImage(user.getIconUrl(), holder.icon,
                        userIconOptions);
                holder.name.setText(user.getNickName());

                // The comment is shown as plain text without the author, and hidden when
                // getCommentText returns nothing.
                if (TextUtils.isEmpty(getCommentText(comment))) {
                    holder.comment.setVisibility(View.GONE);
                } else {
                    holder.comment.setVisibility(View.VISIBLE);
                    holder.comment.setText(getCommentText(comment));
                }

                holder.alias.setVisibility(View.GONE);

                switch (item.getStatus()) {
                    // awaiting approval
                    case 0: {
                        // INVISIBLE keeps the status view's space, so the row does not reflow when
                        // the button takes its place.
                        holder.status.setVisibility(View.INVISIBLE);
                        holder.approveButton.setVisibility(View.VISIBLE);
                        holder.icon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Intent intent = new Intent(context, FriendInfoActivity.class);
                                intent.putExtra("user_info", user);
                                context.startActivity(intent);
                            }
                        });
                        holder.approveButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                listener.onApprove(info, user);
                            }
                        });
                    }
                        break;
                    // approved
                    case 1: {
                        holder.approveButton.setVisibility(View.INVISIBLE);
                        holder.status.setVisibility(View.VISIBLE);
                        holder.status.setText(R.string.group_new_member_status_approved);
                    }
                        break;
                    default:
                        break;
                }
            }
                break;
            // applications shown together with the target group
            case 2: {
                // For the user's own request, the row shows the group being applied to instead of
                // the user.
                if (userId == user.getUserId()) {
                    ImageLoader.getInstance().displayImage(info.getIcon(), holder.icon,
                            groupIconOptions);
                    holder.name.setText(info.getName());
                    holder.alias.setVisibility(View.GONE);

                    switch (item.getStatus()) {
                        // awaiting approval
                        case 0: {
                            if (TextUtils.isEmpty(buildAuthorComment(comment))) {
                                holder.comment.setVisibility(View.GONE);
                            } else {
                                holder.comment.setVisibility(View.VISIBLE);
                                holder.comment.setText(buildAuthorComment(comment));
                            }
                            holder.approveButton.setVisibility(View.INVISIBLE);
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText(R.string.group_new_member_status_applying);
                            // Asks the group manager for this group's pending application count.
                            // Any value above 0 shows the reminder dot.
                            int num = GroupManager.getInstance().getApplyCount(
                                    item.getGroup().getId());
                            if (num > 0) {
                                holder.statusRemind.setVisibility(View.VISIBLE);
                            } else {
                                holder.statusRemind.setVisibility(View.GONE);
                            }
                            holder.icon.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    // Opens group detail through an implicit action string,
                                    // passing the GroupInfo under "group_info". startActivity
                                    // throws ActivityNotFoundException if no activity declares
                                    // this action.
                                    Intent intent = new Intent(
                                            "com.sysato.me.ui.activity.group.GROUP_DETAIL_INTRACIRCLE_MARKET");
                                    intent.putExtra("group_info", info);
                                    context.startActivity(intent);
                                }
                            });
                        }
                            break;
                        // joined
                        case 1: {
                            if (TextUtils.isEmpty(getCommentText(comment))) {
                                holder.comment.setVisibility(View.GONE);
                            } else {
                                holder.comment.setVisibility(View.VISIBLE);
                                holder.comment.setText(getCommentText(comment));
                            }
                            holder.approveButton.setVisibility(View.INVISIBLE);
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText(R.string.group_new_member_status_joined);
                        }
                            break;
                        default:
                            break;
                    }
                } else {
                    // For another user's request, the comment is prefixed with its author's
                    // nickname.
                    if (TextUtils.isEmpty(buildAuthorComment(comment))) {
                        holder.comment.setVisibility(View.GONE);
                    } else {
                        holder.comment.setVisibility(View.VISIBLE);
                        holder.comment.setText(buildAuthorComment(comment));
                    }
                    ImageLoader.getInstance().displayImage(user.getIconUrl(), holder.icon,
                            userIconOptions);
                    holder.name.setText(user.getNickName());
                    holder.alias.setVisibility(View.VISIBLE);
                    // The alias line names the target group through a localized template.
                    holder.alias.setText(String.format(
                            context.getResources().getString(
                                    R.string.group_new_member_apply_joined_group), info.getName()));

                    switch (item.getStatus()) {
                        // awaiting approval
                        case 0: {

                            holder.approveButton.setVisibility(View.VISIBLE);
                            holder.status.setVisibility(View.INVISIBLE);
                            holder.approveButton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    listener.onApprove(info, user);
                                }
                            });
                            holder.icon.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Intent intent = new Intent(context, FriendInfoActivity.class);
                                    intent.putExtra("user_info", user);
                                    context.startActivity(intent);
                                }
                            });
                        }
                            break;
                        // approved
                        case 1: {

                            holder.approveButton.setVisibility(View.INVISIBLE);
                            holder.status.setVisibility(View.VISIBLE);
                            holder.status.setText(R.string.group_new_member_status_approved);
                        }
                            break;
                        default:
                            break;
                    }
                }
            }
                break;
            default:
                break;
        }

        return itemView;
    }

    /**
     * Returns "nickname:text" for the latest comment, so nickname "Ann" and text "hi" give
     * "Ann:hi". A null nickname becomes "null" through String.valueOf. Returns null when there is
     * no comment, no author or empty text.
     */
    private String buildAuthorComment(GroupNewMemberComment comment) {
        if (comment != null) {
            if (comment.getAuthor() != null) {
                if (!TextUtils.isEmpty(comment.getText())) {
                    return new StringBuilder(String.valueOf(comment.getAuthor().getNickname())).append(":")
                            .append(comment.getText()).toString();
                }
            }
        }
        return null;
    }

    /**
     * Returns only the comment text, under the same three conditions as buildAuthorComment. A
     * comment without an author is therefore hidden even if it has text.
     */
    private String getCommentText(GroupNewMemberComment comment) {
        if (comment != null) {
            if (comment.getAuthor() != null) {
                if (!TextUtils.isEmpty(comment.getText())) {
                    return comment.getText();
                }
            }
        }
        return null;
    }

    /**
     * Holds a row's views. Click listeners are attached on each bind in getView, not here.
     */
    static class ViewHolder {
        CircleImageView icon;
        TextView name;
        TextView comment;
        Button approveButton;
        TextView status;
        TextView alias;
        ImageView statusRemind;
    }

    /**
     * Receives the group and the applicant when an approve button is tapped.
     */
    public static interface OnApproveListener {
        public void onApprove(GroupInfo group, UserInfo user);
    }
}
