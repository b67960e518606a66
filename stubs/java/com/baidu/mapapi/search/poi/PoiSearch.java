// Stand-in for the Baidu search SDK's place search: searches, on the main thread, the places set by system
// properties (com.baidu.mapapi.SettingPlaces) whose name or address holds the keyword; no match answers null.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SettingPlaces;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        // Matches against the property list when called, and only the answer is posted; the SDK
        // sends the search to its servers and answers later.
        for (PoiInfo info : SettingPlaces.pois()) {
            if ((option.city == null || option.city.equals(info.city)) && SettingPlaces.matches(info, option.keyword)) {
                found.add(info);
            }
        }
        deliver(page(found, option.pageNum, option.pageCapacity));
        return true;
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (PoiInfo info : SettingPlaces.pois()) {
            if (option.location != null && SettingPlaces.distance(option.location, info.location) <= option.radius
                    && SettingPlaces.matches(info, option.keyword)) {
                found.add(info);
            }
        }
        deliver(page(found, option.pageNum, option.pageCapacity));
        return true;
    }

    private static List<PoiInfo> page(List<PoiInfo> found, int pageNum, int capacity) {
        int from = Math.min(found.size(), pageNum * capacity);
        int to = Math.min(found.size(), from + capacity);
        return new ArrayList<PoiInfo>(found.subList(from, to));
    }

    private void deliver(final List<PoiInfo> found) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(new PoiResult(found.isEmpty() ? null : found));
                }
            }
        });
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
