/*
 * Adapts a RedPacketSplitOpenInfo, one opening of a split packet, to RedPacketItem. The receiver
 * is the info's own owner, while the sender and the record come from the nested opened packet and
 * are wrapped anew on each call. Getters return null or 0 when data is missing.
 */
package com.sysato.me.wallet;

import com.sysato.me.model.response.RedPacketSplitOpenInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketItem;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketRecord;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketTimeFormatter;

public class SplitOpenedRedPacket extends RedPacketItem {

	private static final long serialVersionUID = -9220842702389532194L;

	private RedPacketSplitOpenInfo info;
	private RedPacketTimeFormatter formatter;
	
	public SplitOpenedRedPacket(RedPacketSplitOpenInfo info) {
		this.info = info;
		this.formatter = new RedPacketTimeFormatter();
	}
	
	public RedPacketSplitOpenInfo getInfo() {
		return info;
	}

	@Override
	public UserInfo getReceiver() {
		return (info != null && info.owner != null) ? new UserInfo(info.owner) : null;
	}

	@Override
	public UserInfo getSender() {
		return (info != null && info.opendPacket != null && info.opendPacket.owner != null) ? new UserInfo(info.opendPacket.owner) : null;
	}

	@Override
	public RedPacketRecord getRecord() {
		return (info != null && info.opendPacket != null) ? new OpenedRedPacket(info.opendPacket) : null;
	}

	@Override
	public long getOpenAmountFen() {
		// The open amount is the total minus the helper share: total 500 with splitAmount 120
		// gives 380, and with no splitAmount the full 500 is returned.
		return (info != null && info.totalAmount != null) ? info.totalAmount - getHelperAmountFen() : 0;
	}

	@Override
	public long getHelperAmountFen() {
		return (info != null && info.splitAmount != null) ? info.splitAmount : 0;
	}

	@Override
	public String getTimeText() {
		return info == null ? null : formatter.formatTime(info.opendTime);
	}
}
