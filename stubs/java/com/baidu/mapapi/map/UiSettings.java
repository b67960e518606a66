// Stand-in for the Baidu map SDK: gesture settings (the plain map takes no gestures).
package com.baidu.mapapi.map;

public class UiSettings {
    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
