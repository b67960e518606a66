/*
 * Abstract, serializable view of one red packet. Subclasses supply the title, type, amounts in
 * fen, counts, sender, flags, record and media. From these this class derives yuan values, a check
 * of the sender against the logged-in account, display names and localized summary strings.
 * Display names prefer the friend list entry for the sender's user id over the sender's own
 * display name. The flag helpers test bits 1, 2 and 4 of getFlags(), and isNormal() is true only
 * when bits 2 and 4 are both clear.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;

import java.io.Serializable;

public abstract class RedPacketBase implements Serializable {
    private static final long serialVersionUID = -3364171105511129254L;

    public abstract String getTitle();
    public abstract String getMessage();

    public abstract RedPacketAmounts.RedPacketType getType();
    public abstract long getAmountFen();
    public abstract long getTotalAmountFen();
    public abstract int getTotalCount();
    public abstract int getReceivedCount();

    public double getAmountYuan() {
        return getAmountFen() * 0.01;
    }

    public double getTotalYuan() {
        return getTotalAmountFen() * 0.01;
    }

    public abstract UserInfo getSender();
    public abstract String getBlessing();

    public abstract int getFlags();

    public abstract RedPacketRecord getRecord();

    public abstract WZMediaFile getMediaFile();

    /**
     * True only when a sender exists, an AccountManager instance exists and both user ids match;
     * with no AccountManager instance the result is false.
     */
    public boolean isSender() {
        UserInfo sender = getSender();
        return sender != null && AccountManager.getInstance() != null && sender.getUserId() == AccountManager.getInstance().getUserId();
    }

    /**
     * Returns null when there is no sender or no AccountManager instance.
     */
    public String getSenderName() {
        String name = null;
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

    public boolean isSplit() {
        RedPacketAmounts.RedPacketType type = getType();
        return type != null && type == RedPacketAmounts.RedPacketType.SPLIT;
    }

    public String getTypeName(Context context) {
        RedPacketAmounts.RedPacketType type = getType();
        return (type == null) ? null : context.getString(type.getTitleRes());
    }

    /**
     * Fills the chosen format string with the received count and then the total count, picking the
     * split wording when the type is SPLIT.
     */
    public String getDetailInfo(Context context) {
        return String.format(context.getString(isSplit() ? R.string.bonus_detail_split_info : R.string.bonus_detail_received_info),
                getReceivedCount(), getTotalCount());
    }

    public String getAmountInfo(Context context) {
        return String.format(context.getString(R.string.bonus_detail_amount_info), getTotalYuan(), getAmountYuan());
    }

    /**
     * Bit 1 plays no part here: flags 1 gives true, while flags 2, 4 or 6 give false.
     */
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
