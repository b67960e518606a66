/*
 * Builds new trade orders from bonus products, and the JSON strings sent with them: the red-packet
 * detail through RedPacket.toJson, and a user object with an open id and nickname.
 */
package com.sysato.me.wallet;

import com.sysato.me.model.response.TradeOrderInfo;
import com.sysato.me.ui.activity.wallet.TransactionInfo.TradeDirection;
import com.sysato.me.ui.activity.wallet.TradeConstants;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletOrderFactory implements TradeConstants<TradeOrder, BonusProduct, RedPacket> {

	public TradeOrder createOrder(BonusProduct product, int num) {
		return createOrder(product, num, null);
	}
	
	public TradeOrder createOrder(BonusProduct product, int num, String detail) {
		TradeOrderInfo info = new TradeOrderInfo();
		// Each order gets a fresh random UUID, which TradeOrder.getOrderId returns.
		info.uuid = UUID.randomUUID().toString();
		info.product = product.getProduct();
		info.count = num;
		// The total fee is unit price times count: price 100 with num 3 gives 300.
		info.totalFee = product.getPrice() * num;
		
		// Only a product with the unit code, as made by BonusProductFactory.createNormalBonus,
		// counts as income; every other product is an expense.
		if (product.isRedPacketNormal()) {
			info.type = TradeDirection.INCOME.getCode();
		} else {
			info.type = TradeDirection.EXPRENSES.getCode();
		}
		
		if (detail != null) {
			info.detail = detail;
		}
		
		return new TradeOrder(info);
	}
	
	public String toJson(RedPacket rp){
		String json = null;
		if(rp==null){
			json = null;
		}else{
			json = rp.toJson();
		}
		return json;
	}
	
	public String buildUserJson(String openId,String nickName){
		JSONObject object = new JSONObject();
		try {
			// Null arguments are left out, so two nulls give "{}".
			if(openId!=null){
				object.put("open_id", openId);
			}
			if(nickName!=null){
				object.put("nickname", nickName);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}

}
