/*
 * Pairs an Advertise with an optional activity, built from an AdActivity response or set through
 * setters.
 */
package com.sysato.me.model.vo;

import com.sysato.me.model.response.AdActivity;
import com.sysato.me.model.response.Advertise;

public class AdActivityInfo {

	private Advertise  advertise;
	private PublishInfo activity;

	public AdActivityInfo() {
	}

	/**
	 * Takes the advertise by reference; the activity is wrapped only when present and stays null
	 * otherwise.
	 */
	public AdActivityInfo(AdActivity adActivity) {
		this.advertise = adActivity.advertise;
		if (adActivity.activity != null) {
			this.activity = new PublishInfo(adActivity.activity);
		}
	}

	public void setActivity(PublishInfo activity) {
		this.activity = activity;
	}

	public PublishInfo getActivity() {
		return activity;
	}

	public void setAdvertise(Advertise advertise) {
		this.advertise = advertise;
	}

	public Advertise getAdvertise() {
		return advertise;
	}
}
