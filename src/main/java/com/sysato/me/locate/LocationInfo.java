/*
 * A plain mutable holder for coordinates, a description and address parts, filled either from a
 * Baidu location fix or from a POI search result.
 */
package com.sysato.me.locate;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.PoiInfo;

public class LocationInfo {

	public double latitude;
	public double longitude;
	public String locationDescribe;

	public String country;
	public String province;
	public String city;
	public String district;

	public String street;
	public String address;

	public LocationInfo() {
	}

	public LocationInfo(BDLocation location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.locationDescribe = location.getLocationDescribe();

		// The structured Address object wins when present; without it the same fields come from
		// the location's own getters.
		Address addressInfo = location.getAddress();
		if (addressInfo != null) {
			this.address = addressInfo.address;

			this.country = addressInfo.country;
			this.province = addressInfo.province;
			this.city = addressInfo.city;
			this.district = addressInfo.district;

			this.street = addressInfo.street;

		} else {
			this.address = location.getAddrStr();

			this.country = location.getCountry();
			this.province = location.getProvince();
			this.city = location.getCity();
			this.district = location.getDistrict();

			this.street = location.getStreet();
		}

	}

	/**
	 * A POI supplies only its name (used as the description), address, city and coordinates.
	 * Country, province, district and street stay null, and the coordinates stay 0.0 when the POI
	 * has no location.
	 */
	public LocationInfo(PoiInfo info) {
		this.locationDescribe = info.name;
		this.address = info.address;
		this.city = info.city;
		if (info.location != null) {
			this.latitude = info.location.latitude;
			this.longitude = info.location.longitude;
		}
	}

}
