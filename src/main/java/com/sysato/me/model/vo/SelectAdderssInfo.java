/*
 * Carries a picked place as a Serializable object with a settable name and coordinates. Only
 * strings and doubles are stored, so it serializes as is.
 */
package com.sysato.me.model.vo;

import java.io.Serializable;

/**
 * 选中的地点：名称和坐标（坐标为 0 表示没有）
 */
public class SelectAdderssInfo implements Serializable {
    private static final long serialVersionUID = 4021933658420957931L;

    private String locName;
    /**
     * Coordinates are primitive doubles that default to 0.0, so a new instance reads as having no
     * location until the setters give real values.
     */
    private double latitude;
    private double longitude;

    public String getLocName() {
        return locName;
    }

    public void setLocName(String locName) {
        this.locName = locName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
