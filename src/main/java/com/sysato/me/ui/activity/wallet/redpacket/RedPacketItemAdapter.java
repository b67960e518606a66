/*
 * List adapter that renders each RedPacketItem as a row with an avatar, a name, a time and two
 * yuan amounts. Row views are reused through a ViewHolder stored as the view tag. In owner mode
 * each row shows the item's sender; otherwise it shows the receiver.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.view.UserAvatarView;

import java.util.List;

public class RedPacketItemAdapter extends BaseAdapter {
    private Context context;
    private List<RedPacketItem> items;
    /**
     * When true, rows show the sender instead of the receiver; the two-argument constructor leaves
     * it false.
     */
    private boolean ownerMode;

    public RedPacketItemAdapter(Context context, List<RedPacketItem> items) {
        this(context, items, false);
    }

    public RedPacketItemAdapter(Context context, List<RedPacketItem> items, boolean owner) {
        this.context = context;
        this.items = items;
        this.ownerMode = owner;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range positions or a null list give null rather than throwing.
        return (items != null && i >= 0 && i < items.size()) ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, or -1 for an invalid position.
        return (items != null && i >= 0 && i < items.size()) ? i : -1;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A fresh row is inflated without a parent and its child views are looked up once;
        // recycled rows reuse the holder from their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_bonus_split_list_item, null);
            convertView.setTag(holder);

            holder.avatar = (UserAvatarView)convertView.findViewById(R.id.uav_bonus_split_item_user_avatar);
            holder.userName = (TextView)convertView.findViewById(R.id.tv_bonus_split_item_user_name);
            holder.timestamp = (TextView)convertView.findViewById(R.id.tv_bonus_split_item_timestamp);
            holder.ownerAmount = (TextView)convertView.findViewById(R.id.tv_bonus_split_item_owner_amount);
            holder.helperAmount = (TextView)convertView.findViewById(R.id.tv_bonus_split_item_helper_amount);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        UserInfo user = null;
        String userName = null;
        String timestamp = null;
        String ownerAmountText = null, helperAmountText = null;
        // For an out-of-range position every field stays null, so a recycled row is cleared
        // instead of keeping the previous item's text.
        if (i >= 0 && i < items.size()) {
            RedPacketItem item = items.get(i);
            if (ownerMode) {
                user = item.getSender();
                userName = item.getSenderName();
            } else {
                user = item.getReceiver();
                userName = item.getReceiverName();
            }
            timestamp = item.getTimeText();
            // Amounts are shown in yuan: 250 fen is passed to the string resource's format as 2.5.
            ownerAmountText = String.format(context.getString(R.string.bonus_split_open_amount), item.getAmountYuan());
            helperAmountText = String.format(context.getString(R.string.bonus_split_open_helper_amount), item.getHelperAmountYuan());
        }

        holder.avatar.setUserInfo(user);
        holder.userName.setText(userName);
        holder.timestamp.setText(timestamp);
        holder.ownerAmount.setText(ownerAmountText);
        holder.helperAmount.setText(helperAmountText);

        return convertView;
    }

    private class ViewHolder {
        UserAvatarView avatar;
        TextView userName, timestamp, ownerAmount, helperAmount;
    }
}
