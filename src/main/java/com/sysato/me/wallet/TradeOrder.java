/*
 * Adapts a TradeOrderInfo to TransactionInfo for the wallet's trade records, with getters that
 * fall back to "", 0, null, WALLET, CLOSE or EXPRENSES. The product is wrapped in a BonusProduct
 * to classify the order, which decides the record icon and whether the detail text is read back as
 * a red packet. WalletOrderFactory creates new orders, and fromNo makes one that carries only a
 * trade number.
 */
package com.sysato.me.wallet;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.sysato.me.model.response.RedPacketInfo;
import com.sysato.me.model.response.TradeOrderInfo;
import com.sysato.me.ui.activity.wallet.TransactionInfo;
import com.sysato.me.ui.activity.wallet.TradeConstants.PayChannel;
import com.sysato.me.ui.activity.wallet.TradeConstants.TradeStatus;
import com.sysato.me.ui.activity.wallet.WalletOperation;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketTimeFormatter;
import com.sysato.me.util.DateUtils;

import java.io.Serializable;
import java.util.Date;

public class TradeOrder extends TransactionInfo implements Serializable {

	private static final long serialVersionUID = 1664266346350796237L;
	
	private TradeOrderInfo info;
	private RedPacketTimeFormatter formatter;
	
	public TradeOrder(TradeOrderInfo info) {
		this.info = info;
		this.formatter = new RedPacketTimeFormatter();
	}
	
	public static TradeOrder fromNo(String no) {
		// Only no is set, so getOrderId returns "" and the other getters return their defaults.
		TradeOrderInfo info = new TradeOrderInfo();
		info.no = no;
		return new TradeOrder(info);
	}
	
	public TradeOrderInfo getInfo() {
		return info;
	}

	public RedPacketBase getRedPacket() {
		// Both a product and a detail string are needed, and the product must match the title or
		// subtitle code.
		if (info == null || info.product == null || info.detail == null) {
			return null;
		}
		
		BonusProduct product = new BonusProduct(info.product);
		if (product.isBonusProduct()) {
			try {
				// The detail is parsed with Gson; malformed JSON throws and is caught below,
				// giving null, and a parsed packet without a type code is rejected as well.
				RedPacketInfo packetInfo = new Gson().fromJson(info.detail, RedPacketInfo.class);
				if (packetInfo != null && packetInfo.type != null) {
					return new RedPacket(packetInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}

	@Override
	public String getOrderId() {
		return (info != null && info.uuid != null) ? info.uuid : "";
	}

	@Override
	public String getTradeNo() {
		return (info != null && info.no != null) ? info.no : "";
	}

	@Override
	public PayChannel getPayChannel() {
		return (info != null && info.paymentType != null) ? PayChannel.fromCode(info.paymentType) : PayChannel.WALLET;
	}

	@Override
	public TradeStatus getStatus() {
		return info != null && info.status != null ? TradeStatus.fromCode(info.status) : TradeStatus.CLOSE;
	}

	@Override
	public long getAmountFen() {
		return (info != null && info.totalFee != null) ? info.totalFee : 0;
	}

	@Override
	public long getFeeFen() {
		// The fee is read from rebateAmount.
		return (info != null && info.rebateAmount != null) ? info.rebateAmount : 0;
	}

	@Override
	public String getComment() {
		return info == null ? null : info.comment;
	}

	@Override
	public WalletOperation getWalletOperation() {
		if (info == null || info.product == null) {
			return null;
		}
		
		return new BonusProduct(info.product);
	}

	@Override
	public String getDisplayTitle(Context context) {
		// The display title is the formatted creation time, not the product name, which getName
		// returns.
		return info == null ? null : formatter.formatTime(info.createTime);
	}

	@Override
	public Date getCreateTime() {
		if (info != null && info.createTime != null) {
			return DateUtils.parseIsoDate(info.createTime);
		}
		
		return null;
	}
	
	@Override
	public String getName() {
		if (info == null || info.product == null || info.product.desc == null) {
			return "";
		}
		
		return info.product.desc;
	}
	
	@Override
	public int getType() {
		// getType returns a drawable resource id for the record icon.
		int directionIcon = R.drawable.wallet_record_icon;

		if (info != null && info.product != null) {
			BonusProduct bonusProduct = new BonusProduct(info.product);
			// Order matters: title or subtitle products get the normal icon first, then a product
			// matching the hint code gets the split icon; all other products keep the default
			// wallet icon.
			if (bonusProduct.isBonusProduct()) {
				directionIcon = R.drawable.bonus_record_normal_icon;
			} else if (bonusProduct.isNormalBonus() || 
					bonusProduct.isSplitBonus()) {
				directionIcon = R.drawable.bonus_record_split_icon;
			} 
		}
		
		return directionIcon;
	}

	@Override
	public TradeDirection getDirection() {
		// The direction comes from the type code set by WalletOrderFactory, defaulting to
		// EXPRENSES.
		return info != null && info.type != null ? TradeDirection.fromCode(info.type) : TradeDirection.EXPRENSES;
	}
}
