/*
 * Supplies five fixed product codes through the provider getters and builds BonusProduct instances
 * stamped with one of them, so each created product passes the BonusProduct checks tied to its
 * code.
 */
package com.sysato.me.wallet;

import com.sysato.me.model.response.ProductInfo;
import com.sysato.me.ui.activity.wallet.WalletProvider;

public class BonusProductFactory extends WalletProvider<BonusProduct, RedPacket> {

	@Override
	public String getTitle() {
		return "ic01000001";
	}

	@Override
	public String getSubtitle() {
		return "ic01000002";
	}

	@Override
	public String getHint() {
		return "ic01000003";
	}

	@Override
	public String getUnit() {
		return "ic01000004";
	}

	@Override
	public String getCurrency() {
		return "ic01000005";
	}

	public BonusProduct createFromRedPacket(RedPacket packet) {
		ProductInfo info = new ProductInfo();
		// A split packet gets the subtitle code and any other gets the title code; both satisfy
		// BonusProduct.isBonusProduct. The price is the packet's getAmountFen.
		if (packet.isSplit()) {
			info.no = "ic01000002";
		} else {
			info.no = "ic01000001";
		}
		
		info.price = packet.getAmountFen();
		return new BonusProduct(info);
	}
	
	public BonusProduct createNormalBonus(long amount) {
		ProductInfo info = new ProductInfo();
		// This code equals getUnit, so the product passes isRedPacketNormal and WalletOrderFactory
		// marks its order as income.
		info.no = "ic01000004";
		info.price = amount;
		return new BonusProduct(info);
	}
	
	public BonusProduct createSplitBonus(long amount) {
		ProductInfo info = new ProductInfo();
		info.no = "ic01000005";
		info.price = amount;
		return new BonusProduct(info);
	}
}
