/*
 * Holds shared constants: fixed width-by-height sizes as PointI, two date formats, and one
 * DisplayOptions that caches in memory and on disk and honors EXIF data.
 */
package com.teltenor.device;

import com.teltenor.device.image.display.DisplayOptions;
import com.teltenor.dam.geometry.PointI;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {
    public static final PointI SIZE_NONE = new PointI(0, 0);
    public static final PointI SIZE_AUTO = new PointI(-1, -1);
    public static final PointI SIZE_MEDIUM_RECT = new PointI(250, 300);
    public static final PointI SIZE_BANNER = new PointI(320, 50);
    public static final PointI SIZE_PORTRAIT_FULL = new PointI(720, 1280);
    public static final PointI SIZE_720X1080 = new PointI(720, 1080);

    /**
     * DATE_DAY yields eight digits (year, month, day) and DATE_TIME_MILLIS yields seventeen, down
     * to milliseconds. Both use the default locale read once at class load.
     */
    public static final DateFormat DATE_DAY = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    public static final DateFormat DATE_TIME_MILLIS = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());

    public static final DisplayOptions DISPLAY_OPTIONS = new DisplayOptions.Builder().setCacheInMemory(true).setCacheOnDisk(true).setConsiderExifParams(true).build();

}
