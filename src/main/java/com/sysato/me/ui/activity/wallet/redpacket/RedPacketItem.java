/*
 * Abstract, serializable entry for one opening of a red packet. Subclasses give the receiver,
 * sender, record, opened and helper amounts in fen and a time label, and this class converts the
 * amounts to yuan and resolves names. A name comes from the friend list entry for the user's id
 * when one exists, otherwise from the user's own display name, and is null when the user is null.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;

import java.io.Serializable;

public abstract class RedPacketItem implements Serializable {
    private static final long serialVersionUID = -7626367885241516111L;

    public abstract UserInfo getReceiver();
    public abstract UserInfo getSender();

    public abstract RedPacketRecord getRecord();

    public abstract long getOpenAmountFen();
    public abstract long getHelperAmountFen();

    public abstract String getTimeText();

    /**
     * Converts the opened amount, not a packet total, so 250 fen gives 2.5.
     */
    public double getAmountYuan() {
        return getOpenAmountFen() * 0.01;
    }

    public double getHelperAmountYuan() {
        return getHelperAmountFen() * 0.01;
    }

    public String getReceiverName() {
        String name = null;
        UserInfo receiver = getReceiver();

        if (receiver == null) {
            name = null;
        } else {
            UserInfo friend = FriendManager.getInstance().getUserInfo(receiver.getUserId());
            if (friend != null) {
                name = friend.getDisplayName();
            } else {
                name = receiver.getDisplayName();
            }
        }

        return name;
    }

    public String getSenderName() {
        String name = null;
        UserInfo sender = getSender();

        if (sender == null) {
            name = null;
        } else {
            UserInfo friend = FriendManager.getInstance().getUserInfo(sender.getUserId());
            if (friend != null) {
                name = friend.getDisplayName();
            } else {
                name = sender.getDisplayName();
            }
        }

        return name;
    }
}
