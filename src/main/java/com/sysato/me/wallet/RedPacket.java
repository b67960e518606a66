/*
 * Adapts a RedPacketInfo to RedPacketBase, with getters that default to "", 0, null or NORMAL when
 * data is missing. The description and cover setters write into the wrapped info, so the change
 * shows in later getters, in toJson and in any other holder of the same info object. toJson builds
 * the request body from that info, and getRecord wraps the nested opened info as an
 * OpenedRedPacket.
 */
package com.sysato.me.wallet;

import com.sysato.me.model.response.RedPacketInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketAmounts.RedPacketType;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketRecord;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketTimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacket extends RedPacketBase {

	private static final long serialVersionUID = -3520869845716281959L;
	
	private RedPacketInfo info;
	private RedPacketTimeFormatter formatter;
	
	public RedPacket(RedPacketInfo info) {
		this.info = info;
		this.formatter = new RedPacketTimeFormatter();
	}
	
	public RedPacketInfo getInfo() {
		return info;
	}
	
	@Override
	public RedPacketRecord getRecord() {
		// Null when the packet has no opened info; otherwise a new OpenedRedPacket on each call.
		if (info != null && info.opendInfo != null) {
			return new OpenedRedPacket(info.opendInfo);
		} else {
			return null;
		}
	}

	public String toJson(){
		
		if(info == null){
			return null;
		}else{
			JSONObject object = new JSONObject();
			// org.json's put removes the key when the value is null, so a missing type, desc,
			// count or amount is left out. Example: RedPacketFactory.createNormal(200, 5) gives a
			// type key, unpack_num 5 and amount 1000, with no desc.
			try {
				object.put("type",info.type);
				object.put("desc",info.desc);
				object.put("unpack_num",info.totalCount);
				object.put("amount",info.totalAmount);
				if(info.cover!=null){
					object.put("cover",info.cover.toServerJsonObject());
				}
			} catch (JSONException e) {
				// On a JSONException the keys already written are still serialized below.
				e.printStackTrace();
			}
			return object.toString();
		}
		
	}
	
	@Override
	public String getMessage() {
		// The message is the info's no field.
		return (info != null && info.no != null) ? info.no : "";
	}

	@Override
	public RedPacketType getType() {
		return (info != null && info.type != null) ? RedPacketType.fromCode(info.type) : RedPacketType.NORMAL;
	}

	@Override
	public int getFlags() {
		return (info != null && info.status != null) ? info.status : 0;
	}

	@Override
	public UserInfo getSender() {
		return (info != null && info.owner != null) ? new UserInfo(info.owner) : null;
	}

	@Override
	public String getBlessing() {
		return (info != null && info.desc != null) ? info.desc : "";
	}
	
	public void setDesc(String desc){
		// Does nothing when there is no info, so the value is dropped.
		if(info!=null){
			info.desc = desc;
		}
	}

	@Override
	public WZMediaFile getMediaFile() {
		return (info == null) ? null : info.cover;
	}
	
	public void setCover(WZMediaFile cover){
		if(info!=null){
			info.cover = cover;
		}
	}

	@Override
	public long getAmountFen() {
		// getAmountFen is the total amount put in; getTotalAmountFen below is the amount already
		// opened.
		return (info != null && info.totalAmount != null) ? info.totalAmount : 0;
	}

	@Override
	public long getTotalAmountFen() {
		return (info != null && info.opendAmount != null) ? info.opendAmount : 0;
	}

	@Override
	public int getTotalCount() {
		return (info != null && info.totalCount != null) ? info.totalCount : 0;
	}

	@Override
	public int getReceivedCount() {
		return (info != null && info.opendCount != null) ? info.opendCount : 0;
	}

	@Override
	public String getTitle() {
		return (info == null) ? null : formatter.formatTime(info.createTime);
	}
}
