/*
 * Holds fixed limits for red packets and builds the RedPacketInfo for a new normal or split
 * packet, which RedPacket.toJson later serializes.
 */
package com.sysato.me.wallet;

import com.sysato.me.model.response.RedPacketInfo;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketAmounts;

public class RedPacketFactory extends RedPacketAmounts<RedPacket> {

	public int getMaxLength() {
		return 48;
	}

	@Override
	public long getAmountFen() {
		return 200000;
	}

	public int getMaxCount() {
		return 100;
	}

	public int getMinCount() {
		return 1;
	}

	@Override
	public long getOpenAmountFen() {
		return 20000;
	}

	@Override
	public long getHelperAmountFen() {
		return 1;
	}

	public RedPacket createNormal(long amountOfOnePerson, int packageCount) {
		RedPacketInfo info = new RedPacketInfo();
		info.type = RedPacketType.NORMAL.getCode();
		// A normal packet's total is the per-person amount times the count: 200 each for 5 packets
		// gives 1000. The int count is widened to long, so the product is computed in long.
		info.totalAmount = packageCount * amountOfOnePerson;
		info.totalCount = packageCount;
		return new RedPacket(info);
	}

	public RedPacket createSplit(long totalAmount, int packageCount) {
		RedPacketInfo info = new RedPacketInfo();
		info.type = RedPacketType.SPLIT.getCode();
		// A split packet stores the given total as is; how it divides among the packets is not
		// decided here.
		info.totalAmount = totalAmount;
		info.totalCount = packageCount;
		return new RedPacket(info);
	}

}
