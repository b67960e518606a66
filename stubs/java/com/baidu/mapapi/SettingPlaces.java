// Stand-in helper for the Baidu location, map and search SDK: the places it reports come from system properties.
// location.latitude, location.longitude (a fix only when both are set), location.country/province/city/district/
// street/address/describe; location.pois = "name|address|city|latitude|longitude;..." for searches.
package com.baidu.mapapi;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public final class SettingPlaces {

    private SettingPlaces() {
    }

    /** The device's fix, or null when none is set. */
    public static BDLocation fix() {
        String lat = System.getProperty("location.latitude");
        String lng = System.getProperty("location.longitude");
        if (lat == null || lng == null) {
            return null;
        }
        Address address = new Address(System.getProperty("location.address"), System.getProperty("location.country"),
                System.getProperty("location.province"), System.getProperty("location.city"),
                System.getProperty("location.district"), System.getProperty("location.street"));
        return new BDLocation(Double.parseDouble(lat), Double.parseDouble(lng),
                System.getProperty("location.describe"), address);
    }

    public static List<PoiInfo> pois() {
        List<PoiInfo> list = new ArrayList<PoiInfo>();
        String value = System.getProperty("location.pois");
        if (value == null) {
            return list;
        }
        for (String entry : value.split(";")) {
            String[] f = entry.split("\\|");
            if (f.length < 5) {
                continue;
            }
            PoiInfo info = new PoiInfo();
            info.name = f[0];
            info.address = f[1];
            info.city = f[2];
            info.location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
            list.add(info);
        }
        return list;
    }

    public static boolean matches(PoiInfo info, String keyword) {
        return keyword == null || (info.name != null && info.name.contains(keyword))
                || (info.address != null && info.address.contains(keyword));
    }

    /** Metres between two points. */
    public static double distance(LatLng a, LatLng b) {
        double r = 6371000;
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }
}
