/*
 * Adapts a RedPacketOpendInfo response to the RedPacketRecord view. Every getter tolerates a null
 * info or null field, returning "", 0, null or RedPacketType.NORMAL instead. Nested data is
 * wrapped on each call, the packet info as a RedPacket and the split info as a
 * SplitOpenedRedPacket, so every call yields a new object. Times are rendered through the
 * formatter created in the constructor.
 */
package com.sysato.me.wallet;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.sysato.me.model.response.RedPacketOpendInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketAmounts.RedPacketType;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketItem;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketRecord;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketTimeFormatter;

public class OpenedRedPacket extends RedPacketRecord {

	private static final long serialVersionUID = 4060100741521968416L;
	
	private RedPacketOpendInfo info;
	private RedPacketTimeFormatter formatter;

	public OpenedRedPacket(RedPacketOpendInfo info) {
		this.info = info;
		this.formatter = new RedPacketTimeFormatter();
	}
	
	public RedPacketOpendInfo getInfo() {
		return info;
	}

	@Override
	public String getBlessing() {
		// The blessing text is taken from the info's no field.
		return (info != null && info.no != null) ? info.no : "";
	}

	@Override
	public UserInfo getSender() {
		return (info != null && info.owner != null) ?  new UserInfo(info.owner) : null;
	}

	@Override
	public RedPacketBase getRedPacket() {
		return (info != null && info.packetInfo != null) ? new RedPacket(info.packetInfo) : null;
	}

	@Override
	public long getAmountFen() {
		return (info != null && info.amount != null) ? info.amount : 0;
	}

	@Override
	public String getTitle() {
		// The title is the share URL, not a formatted label.
		return info == null ? null : info.shareUrl;
	}
	
	@Override
	public RedPacketItem getItem() {
		return (info != null && info.splitInfo != null) ? new SplitOpenedRedPacket(info.splitInfo) : null;
	}

	@Override
	public String getMessage() {
		return info == null ? null : formatter.formatTime(info.createTime);
	}

	@Override
	public RedPacketType getType() {
		// Falls back to NORMAL when the type code is missing.
		return (info != null && info.packetType != null) ? RedPacketType.fromCode(info.packetType) : RedPacketType.NORMAL;
	}

	@Override
	public int getFlags() {
		return (info != null && info.status != null) ? info.status : 0;
	}

	@Override
	public String getDescription(Context context) {
		// Formats the open count into the split-open string resource only for split packets with a
		// known count; in every other case the result is "".
		return isSplit() && info.openCount != null ? String.format(context.getString(R.string.bonus_detail_split_open_info), info.openCount) : "";
	}
}
