/*
 * Carries one page of ActivityRemindInfo entries in data; the class is Serializable so the page
 * can be passed along whole.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A page of activity reminders.
 */
public class ActivityRemindRespones extends BaseListResponse implements Serializable {

	private ArrayList<ActivityRemindInfo> data;

	public ArrayList<ActivityRemindInfo> getData() {
		return data;
	}
}
