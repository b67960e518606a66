/*
 * Pairs one Publish activity with one Advertise object, both as public fields.
 */
package com.sysato.me.model.response;

public class AdActivity {
	
	public Publish activity;
	public Advertise advertise;
}
