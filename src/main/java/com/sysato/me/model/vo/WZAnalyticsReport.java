/*
 * Collects analytics events and serializes them together with device and app details into one JSON
 * report. The Context constructor fills the channel label, device id and version name, and osType
 * is fixed at "0". Events are added one at a time or in lists, and toReportJson nests each event's
 * own JSON object in an "events" array.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.util.AppUtils;
import com.sysato.me.worker.DeviceIdHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WZAnalyticsReport {
	@SerializedName("os_type")
	private String osType = "0";
	
	@SerializedName("channel_id")
	private String channelId;
	
	@SerializedName("unique_id")
	private String uniqueId;
	
	private String version;
	
	private List<WZAnalyticsEvent> events;
	
	private WZAnalyticsReport() {
		
	}
	
	public WZAnalyticsReport(Context context) {
		this();
		// The channel comes from a string resource and the unique id from DeviceIdHelper for this
		// device.
		this.channelId = context.getString(R.string.label_umeng_channel);
		this.uniqueId = DeviceIdHelper.getDeviceId(context);
		this.version = AppUtils.getVersionName(context);
	}
	
	public void addEvent(WZAnalyticsEvent event) {
		// The event list is created lazily on the first add, so a report with no events keeps a
		// null list.
		if (null == events) {
			events = new ArrayList<WZAnalyticsEvent>();
		}
		
		events.add(event);
	}
	
	public void addEvents(List<WZAnalyticsEvent> eventList) {
		if (null == events) {
			events = new ArrayList<WZAnalyticsEvent>();
		}
		
		// eventList is passed to addAll as is, so it must be non-null.
		events.addAll(eventList);
	}
	
	public String toReportJson() {
		JSONObject json = new JSONObject();
		
		try {
			// Writes the same key names that the SerializedName annotations declare, building the
			// JSON by hand.
			json.put("os_type", osType);
			json.put("channel_id", channelId);
			json.put("unique_id", uniqueId);
			json.put("version", version);
			
			// The events key is left out entirely when nothing was added.
			if (null != events && !events.isEmpty()) {
				JSONArray eventArray = new JSONArray();
				
				for (WZAnalyticsEvent event : events) {
					eventArray.put(event.toEventJsonObject());
				}
				
				json.put("events", eventArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}
}
