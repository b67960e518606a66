/*
 * An abstract location service. Subclasses implement starting and stopping location updates,
 * reverse geocoding and POI searches, and they report through the two callbacks, which callers set
 * beforehand and subclasses read from the protected fields.
 */
package com.sysato.me.locate;

import java.util.List;

public abstract class LocationProvider {

	/**
	 * Null until set; while either callback is null, the Baidu provider drops the matching
	 * results.
	 */
	protected LocationCallback locationCallback;
	protected PoiResultCallback poiResultCallback;

	public void setLocationCallback(LocationCallback locationCallback) {
		this.locationCallback = locationCallback;
	}

	public void setPoiResultCallback(PoiResultCallback poiResultCallback) {
		this.poiResultCallback = poiResultCallback;
	}

	public abstract void start();

	public abstract void stop();

	public abstract void reverseGeocode(double latitude, double longitude);

	public abstract void searchNearby(double latitude, double longitude, int radius, String keyword);

	public abstract void searchInCity(String cityName, String keyword);

	public interface LocationCallback {

		public void onLocationReceived(LocationInfo info);

		public void onFailure();

	}

	public interface PoiResultCallback {
		public void onPoiListReceived(List<LocationInfo> locationInfos);
	}

}
