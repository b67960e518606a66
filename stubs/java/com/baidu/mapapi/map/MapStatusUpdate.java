// Stand-in for the Baidu map SDK: a change of the map's zoom or centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final float zoom;
    final LatLng center;

    MapStatusUpdate(float zoom, LatLng center) {
        this.zoom = zoom;
        this.center = center;
    }
}
