// Stand-in for the Baidu search SDK's geocoder: answers a reverse geocode, on the main thread, with the places
// set by system properties (com.baidu.mapapi.SettingPlaces) within 1000 m of the point.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SettingPlaces;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
        final List<PoiInfo> near = new ArrayList<PoiInfo>();
        for (PoiInfo info : SettingPlaces.pois()) {
            if (option.location != null && SettingPlaces.distance(option.location, info.location) <= 1000) {
                near.add(info);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // The result holds only nearby places; the SDK's reverse geocode result also
                    // carries the point's address.
                    listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(near));
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
