/*
 * Wraps a ProductInfo and classifies it by comparing its product number with the fixed codes of
 * the provider from BonusProductFactory.getInstance(). Each check returns false for a missing
 * product, an empty number or a null provider; otherwise it is an exact string match against one
 * provider getter, so a title-code product satisfies both isBonusProduct and isNormalBonus.
 * TradeOrder and WalletOrderFactory use these checks to pick record icons, to decide red-packet
 * parsing and to set trade direction.
 */
package com.sysato.me.wallet;

import android.text.TextUtils;

import com.sysato.me.model.response.ProductInfo;
import com.sysato.me.ui.activity.wallet.WalletOperation;
import com.sysato.me.ui.activity.wallet.WalletProvider;

public class BonusProduct extends WalletOperation {
	private ProductInfo product;
	
	public BonusProduct(ProductInfo info) {
		this.product = info;
	}
	
	public ProductInfo getProduct() {
		return product;
	}
	
	public String getProductNo() {
		// A missing product or number becomes "", which every check below treats as no match.
		return (product != null && product.no != null) ? product.no : "";
	}
	
	public long getPrice() {
		// A null price reads as 0, so an order built from this product in WalletOrderFactory gets
		// a total fee of 0.
		return (product != null && product.price != null) ? product.price : 0;
	}
	
	public boolean isBonusProduct() {
		String productNo = getProductNo();
		WalletProvider provider = BonusProductFactory.getInstance();
		if (TextUtils.isEmpty(productNo) || provider == null) {
			return false;
		}
		
		// Matches either the title or the subtitle code, the two codes
		// BonusProductFactory.createFromRedPacket assigns.
		return provider.getTitle().equals(productNo) || provider.getSubtitle().equals(productNo);
	}
	
	public boolean isNormalBonus() {
		String productNo = getProductNo();
		WalletProvider provider = BonusProductFactory.getInstance();
		if (TextUtils.isEmpty(productNo) || provider == null) {
			return false;
		}
		
		return provider.getTitle().equals(productNo);
	}
	
	public boolean isSplitBonus() {
		String productNo = getProductNo();
		WalletProvider provider = BonusProductFactory.getInstance();
		if (TextUtils.isEmpty(productNo) || provider == null) {
			return false;
		}
		
		return provider.getHint().equals(productNo);
	}
	
	public boolean isRedPacketNormal() {
		String productNo = getProductNo();
		WalletProvider provider = BonusProductFactory.getInstance();
		if (TextUtils.isEmpty(productNo) || provider == null) {
			return false;
		}
		
		return provider.getUnit().equals(productNo);
	}

	@Override
	public boolean isReady() {
		String productNo = getProductNo();
		WalletProvider provider = BonusProductFactory.getInstance();
		if (TextUtils.isEmpty(productNo) || provider == null) {
			return false;
		}
		
		// Matches the currency code, which BonusProductFactory.createSplitBonus assigns.
		return provider.getCurrency().equals(productNo);
	}
}
