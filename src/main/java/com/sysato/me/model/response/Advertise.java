package com.sysato.me.model.response;

/**
 * The advertise record the main-page content sends with an activity (AdActivity); nothing reads
 * its fields yet.
 */
public class Advertise {
}
