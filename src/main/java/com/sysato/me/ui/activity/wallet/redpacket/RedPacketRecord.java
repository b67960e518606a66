/*
 * Abstract, serializable record of a red packet event. Subclasses supply text, an amount in fen,
 * the type, sender and flags, and links to the packet and the opened item. This class derives the
 * yuan amount, names, type and ownership checks from them. It repeats RedPacketBase's flag tests
 * on bits 1, 2 and 4 and its friend-list name lookup, but its own getSenderName returns an empty
 * string instead of null when nothing resolves.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;

import com.sysato.me.account.AccountManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;

import java.io.Serializable;

public abstract class RedPacketRecord implements Serializable {
    private static final long serialVersionUID = -2071685111899469430L;

    public abstract String getTitle();
    public abstract String getMessage();
    public abstract String getDescription(Context context);

    public abstract long getAmountFen();
    public abstract RedPacketAmounts.RedPacketType getType();

    public abstract String getBlessing();

    public abstract UserInfo getSender();

    public abstract RedPacketBase getRedPacket();
    public abstract RedPacketItem getItem();

    public abstract int getFlags();

    public double getAmountYuan() {
        return getAmountFen() * 0.01;
    }

    /**
     * The friend list name wins over the sender's own display name; the result is empty when there
     * is no sender or no AccountManager instance.
     */
    public String getSenderName() {
        String name = "";
        UserInfo sender = getSender();

        if (sender != null && AccountManager.getInstance() != null) {
            UserInfo friend = FriendManager.getInstance().getUserInfo(sender.getUserId());
            if (friend != null) {
                name = friend.getDisplayName();
            } else {
                name = sender.getDisplayName();
            }
        }

        return name;
    }

    public UserInfo getRedPacketSender() {
        RedPacketBase packet = getRedPacket();
        return (packet == null) ? null : packet.getSender();
    }

    /**
     * Returns the packet sender's resolved name, which is null if the packet has no sender; the
     * result is an empty string only when there is no packet.
     */
    public String getRedPacketTitle() {
        RedPacketBase packet = getRedPacket();
        return (packet == null) ? "" : packet.getSenderName();
    }

    public boolean isSplit() {
        RedPacketAmounts.RedPacketType type = getType();
        return type != null && type == RedPacketAmounts.RedPacketType.SPLIT;
    }

    public boolean isSelf() {
        UserInfo sender = getSender();
        return sender != null && AccountManager.getInstance() != null && sender.getUserId() == AccountManager.getInstance().getUserId();
    }

    public boolean isNormal() {
        return !hasFlag2() && !hasFlag4();
    }

    public boolean hasFlag1() {
        return (getFlags() & 1) != 0;
    }

    public boolean hasFlag2() {
        return (getFlags() & 2) != 0;
    }

    public boolean hasFlag4() {
        return (getFlags() & 4) != 0;
    }
}
