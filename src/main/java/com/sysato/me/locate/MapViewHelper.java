/*
 * Prepares a Baidu MapView to show one place. The constructor hides the built-in scale and zoom
 * controls, zooms to level 16 and enables the my-location layer, and showLocation centres the map
 * with a marker. A null MapView leaves every other field null and makes each method return early.
 */
package com.sysato.me.locate;

import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import cn.intracircle.cnt.R;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class MapViewHelper {

	private BitmapDescriptor icon;
	private OverlayOptions overlay;

	private MapView mapView;
	private BaiduMap baiduMap;

	public MapViewHelper(MapView mapView) {
		this.mapView = mapView;
		if (this.mapView == null)
			return;

		// The marker icon is loaded once and reused for the single overlay that showLocation adds.
		icon = BitmapDescriptorFactory.fromResource(R.drawable.show_address_location);

		hideMapControls(true, true);

		baiduMap = this.mapView.getMap();
		baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16));
		baiduMap.getUiSettings().setZoomGesturesEnabled(true);
		baiduMap.setMyLocationEnabled(true);
	}

	public void showLocation(double latitude, double longitude) {
		if (mapView == null)
			return;

		// Only the first call adds a marker, at that first position; later calls recentre the map
		// but leave the marker where it was.
		if (overlay == null) {
			overlay = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(icon)
					.zIndex(0).draggable(true);
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude,
					longitude)));
			baiduMap.addOverlay(overlay);
		} else {
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(latitude,
					longitude)));
		}

	}

	private void hideMapControls(boolean hideScaleControls, boolean hideZoomControls) {
		if (mapView == null)
			return;

		int count = mapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mapView.getChildAt(i);
			// Every direct ImageView child is hidden as the scale control, so any other ImageView
			// placed directly in the MapView is hidden too.
			if (child instanceof ImageView) {
				if (hideScaleControls) {
					child.setVisibility(View.GONE);
				}
			}
			if (child instanceof ZoomControls) {
				if (hideZoomControls) {
					child.setVisibility(View.GONE);
				}
			}
		}
	}
}
