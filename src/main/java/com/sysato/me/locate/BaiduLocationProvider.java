/*
 * Implements LocationProvider with the Baidu location and map search SDKs. start creates and
 * configures a LocationClient, whose LocationReceiver turns each fix into a LocationInfo for the
 * location callback. reverseGeocode lazily creates a GeoCoder, both searches lazily create one
 * shared PoiSearch, and all three deliver POI lists to the same poiResultCallback, so a list
 * carries no mark of which request it answers. release destroys the geocoder and searcher but
 * leaves the location client to stop().
 */
package com.sysato.me.locate;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

public class BaiduLocationProvider extends LocationProvider {

	private Context context;

	private LocationClient locationClient = null;
	private LocationReceiver locationListener = null;

	private GeoCoder geoCoder = null;
	private PoiSearch poiSearch = null;

	public BaiduLocationProvider(Context context) {
		this.context = context;
	}

	@Override
	public void start() {
		// Create the LocationClient
		if (locationClient == null) {
			locationClient = new LocationClient(context);
		}

		// Configuration and listener registration run only when the client is not started, so
		// repeated start calls do not register the listener twice.
		if (!locationClient.isStarted()) {
			// Config location client
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			// Requests bd09ll coordinates and a scan span of 1000 for repeated fixes, plus
			// address, POI list and location description, so LocationInfo can fill its address
			// fields.
			option.setCoorType("bd09ll");
			option.setScanSpan(1000);
			option.setIsNeedAddress(true);
			option.setIsNeedLocationPoiList(true);
			option.setIsNeedLocationDescribe(true);

			locationClient.setLocOption(option);

			// Register listener
			if (locationListener == null) {
				locationListener = new LocationReceiver();
			}

			// Paired with the unregister in stop, so each stop-then-start cycle registers the same
			// receiver once.
			locationClient.registerLocationListener(locationListener);

			// Start location
			locationClient.start();
		}
	}

	@Override
	public void stop() {
		// Check and stop the location client
		if (locationClient != null && locationClient.isStarted()) {
			// Acts only on a client that exists and is started; otherwise stop does nothing.
			locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
	}

	@Override
	public void reverseGeocode(double latitude, double longitude) {
		// Create the geocoder instance
		if (geoCoder == null) {
			geoCoder = GeoCoder.newInstance();
			// The result listener is attached once, when the geocoder is created, and results
			// arrive asynchronously through GeoCodeListener.
			geoCoder.setOnGetGeoCodeResultListener(new GeoCodeListener());
		}

		// Initialize the reverse geocode request
		ReverseGeoCodeOption reverseGeoCodeOption;
		reverseGeoCodeOption = new ReverseGeoCodeOption();
		reverseGeoCodeOption.location(new LatLng(latitude, longitude));

		geoCoder.reverseGeoCode(reverseGeoCodeOption);
	}

	@Override
	public void searchInCity(String cityName, String keyword) {
		// An empty city or keyword returns without a request, so no callback fires at all.
		if (TextUtils.isEmpty(cityName) || TextUtils.isEmpty(keyword))
			return;

		if (poiSearch == null) {
			poiSearch = PoiSearch.newInstance();
			poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener());
		}

		PoiCitySearchOption searchOption = new PoiCitySearchOption();
		searchOption.city(cityName);
		searchOption.keyword(keyword);
		// Asks for 30 results on the first page (index 0); no other page is ever requested.
		searchOption.pageCapacity(30);
		searchOption.pageNum(0);

		poiSearch.searchInCity(searchOption);
	}

	@Override
	public void searchNearby(double latitude, double longitude, int radius, String keyword) {
		if (TextUtils.isEmpty(keyword))
			return;

		if (poiSearch == null) {
			poiSearch = PoiSearch.newInstance();
			poiSearch.setOnGetPoiSearchResultListener(new PoiSearchListener());
		}

		PoiNearbySearchOption searchOption = new PoiNearbySearchOption();
		searchOption.location(new LatLng(latitude, longitude));
		searchOption.keyword(keyword);
		searchOption.pageCapacity(30);
		searchOption.radius(radius);
		searchOption.pageNum(0);

		poiSearch.searchNearby(searchOption);
	}

	public void release() {
		// Release the geocoder
		if (geoCoder != null) {
			geoCoder.destroy();
			geoCoder = null;
		}

		// Release the poi searcher
		if (poiSearch != null) {
			poiSearch.destroy();
			poiSearch = null;
		}
	}

	private class LocationReceiver implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Abort if no location callback is set
			if (locationCallback == null)
				return;

			// A null fix is reported as onFailure rather than dropped.
			if (location == null) {
				locationCallback.onFailure();
			} else {
				LocationInfo info = new LocationInfo(location);
				locationCallback.onLocationReceived(info);
			}
		}

	}

	private class GeoCodeListener implements OnGetGeoCoderResultListener {

		/**
		 * Empty because this class never issues a forward geocode.
		 */
		@Override
		public void onGetGeoCodeResult(GeoCodeResult res) {
		}

		@Override
		public void onGetReverseGeoCodeResult(ReverseGeoCodeResult res) {
			if (poiResultCallback == null)
				return;

			// The list stays null when the result or its POI list is missing; otherwise it holds
			// one LocationInfo per POI, in the SDK's order.
			List<LocationInfo> locations = null;
			if (res != null && res.getPoiList() != null) {
				locations = new ArrayList<LocationInfo>();
				for (PoiInfo info : res.getPoiList()) {
					LocationInfo locationInfo = new LocationInfo(info);
					locations.add(locationInfo);
				}
			}
			poiResultCallback.onPoiListReceived(locations);
		}

	}

	private class PoiSearchListener implements OnGetPoiSearchResultListener {

		@Override
		public void onGetPoiResult(PoiResult res) {
			if (poiResultCallback == null)
				return;

			List<LocationInfo> locations = null;
			if (res != null && res.getAllPoi() != null) {
				locations = new ArrayList<LocationInfo>();
				for (PoiInfo info : res.getAllPoi()) {
					LocationInfo locationInfo = new LocationInfo(info);
					locations.add(locationInfo);
				}
			}
			poiResultCallback.onPoiListReceived(locations);
		}

		@Override
		public void onGetPoiDetailResult(PoiDetailResult arg0) {
		}

	}

}
