/*
 * An analytics event made of an id, an ISO timestamp and an optional map of parameters. It can be
 * rebuilt from JSON with parseFromJson or created in code, where the constructors stamp the
 * current time unless one is given. toEventJsonObject writes it back out under the same key names,
 * skipping absent parts. WZAnalyticsReport embeds that output.
 */
package com.sysato.me.model.vo;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.util.DateUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WZAnalyticsEvent {
	@SerializedName("event_id")
	private String eventId;
	
	@SerializedName("time_stamp")
	private String timestamp;
	
	private Map<String, Object> paramMap;

	/**
	 * Creates the event before reading anything, so it never returns null. A missing event_id,
	 * time_stamp or params key throws JSONException, which is caught, so the event comes back
	 * partly filled. For example, when params is missing, the id and timestamp are set but
	 * paramMap stays null.
	 */
	public static WZAnalyticsEvent parseFromJson(JSONObject eventObject) {
		WZAnalyticsEvent event = null;
		
		try {
			event = new WZAnalyticsEvent();
			
			event.eventId = eventObject.getString("event_id");
			event.timestamp = eventObject.getString("time_stamp");
		
			JSONObject paramsObject = eventObject.getJSONObject("params");
			
			if (null != paramsObject) {
				event.paramMap = new HashMap<String, Object>();
				
				Iterator<String> keys = paramsObject.keys();
				
				while (keys.hasNext()) {
					String key = keys.next();
					event.paramMap.put(key, paramsObject.get(key));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return event;
	}	
	
	/**
	 * Private and used only by parseFromJson, which fills the fields itself.
	 */
	private WZAnalyticsEvent() {
		
	}
	
	public WZAnalyticsEvent(String eventId) {
		this.eventId = eventId;
		this.timestamp = DateUtils.getCurrentIsoTime();
	}
	
	public WZAnalyticsEvent(String eventId, Map<String, Object> params) {
		this(eventId);
		this.paramMap = params;
	}
	
	public WZAnalyticsEvent(String eventId, String timestamp, Map<String, Object> params) {
		// Chains through the single-argument constructor, which stamps the current time, and then
		// overwrites that time with the given one.
		this(eventId, params);
		this.timestamp = timestamp;
	}
	
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	
	public JSONObject toEventJsonObject() {
		JSONObject jsonObject = new JSONObject();
		
		try {
			if (null != eventId) {
				jsonObject.put("event_id", eventId);
			}
			
			if (null != timestamp) {
				jsonObject.put("time_stamp", timestamp);
			}
			
			// The params object is written only when the map has entries. An empty map and a null
			// map produce the same JSON.
			if (null != paramMap && !paramMap.isEmpty()) {
				JSONObject paramsObject = new JSONObject();
				
				for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
					paramsObject.put(entry.getKey(), entry.getValue());
				}
				
				jsonObject.put("params", paramsObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
	
	public String toEventJson() {
		return this.toEventJsonObject().toString();
	}
}
