/*
 * Holds a group id with its application count and converts lists of these to and from one JSON
 * object whose applyInfos array holds groupId/applyCount pairs. getApplyInfosJson writes with
 * org.json using keys equal to the field names. That match lets getApplyInfos read each array
 * element back through Gson's field mapping.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupApplyInfo {
	private long groupId;
	private int applyCount;
	
	public GroupApplyInfo() {}
	
	public GroupApplyInfo(long groupId, int applyCount) {
		this.groupId = groupId;
		this.applyCount = applyCount;
	}
	
	public long getGroupId() {
		return groupId;
	}
	
	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public int getApplyCount() {
		return applyCount;
	}
	
	public void setApplyCount(int applyCount) {
		this.applyCount = applyCount;
	}
	
	/**
	 * Returns null for a null list; an empty list gives an object with an empty applyInfos array.
	 * A JSONException is swallowed, so the string is still built from whatever was put before it.
	 */
	public static String getApplyInfosJson(ArrayList<GroupApplyInfo> applyInfos) {
		
		String jsonStr = null;
		
		if (applyInfos == null) {
			
			return jsonStr;
		}
		
		JSONObject jsonObj = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		try {
			
			for (GroupApplyInfo applyInfo : applyInfos) {
				
				JSONObject tmpJsonObj = new JSONObject();
				tmpJsonObj.put("groupId", applyInfo.groupId);
				tmpJsonObj.put("applyCount", applyInfo.applyCount);
				jsonArray.put(tmpJsonObj);
			}
			
			jsonObj.put("applyInfos", jsonArray);
		} catch (JSONException e) {
		}
		
		jsonStr = jsonObj.toString();
		
		return jsonStr;
	}
	
	/**
	 * Returns null for null or empty text. Text that is not a JSON object, or that has no
	 * applyInfos array, is not handled here: the parse throws, or the loop runs over a null array.
	 */
	public static ArrayList<GroupApplyInfo> getApplyInfos(String jsonStr) {
		
		if (!TextUtils.isEmpty(jsonStr)) {
			
			Gson gson = new Gson();
			JsonObject jsonObj = new JsonParser().parse(jsonStr).getAsJsonObject();
			JsonArray jsonArray = jsonObj.getAsJsonArray("applyInfos");
			ArrayList<GroupApplyInfo> applyInfos = new ArrayList<GroupApplyInfo>();
			
			for (JsonElement jsonElement : jsonArray) {
				
				GroupApplyInfo applyInfo = gson.fromJson(jsonElement, GroupApplyInfo.class);
				applyInfos.add(applyInfo);
			}
			
			return applyInfos;
		}
		
		return null;
	}
}
