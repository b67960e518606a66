// Stand-in for the Baidu map SDK's map view: a plain panel showing the centre's coordinates and the markers.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
        if (map.center == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Web Mercator scale: metres per pixel at this zoom and latitude
        double metresPerPixel = 156543.03 * Math.cos(Math.toRadians(map.center.latitude)) / Math.pow(2, map.zoom);
        for (MarkerOptions marker : map.markers) {
            if (marker.position == null || marker.icon == null) {
                continue;
            }
            // Markers are placed by flat metres-per-degree offsets from the centre over a blank
            // fill, while the SDK draws them on its rendered map with pan and zoom gestures.
            double dx = (marker.position.longitude - map.center.longitude) * 111320
                    * Math.cos(Math.toRadians(map.center.latitude)) / metresPerPixel;
            double dy = (map.center.latitude - marker.position.latitude) * 110540 / metresPerPixel;
            Drawable icon = getResources().getDrawable(marker.icon.resourceId);
            int w = Math.max(icon.getIntrinsicWidth(), 24);
            int h = Math.max(icon.getIntrinsicHeight(), 24);
            int left = (int) (cx + dx - w / 2);
            int top = (int) (cy + dy - h);
            icon.setBounds(left, top, left + w, top + h);
            icon.draw(canvas);
        }
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format("%.5f, %.5f", map.center.latitude, map.center.longitude), cx,
                getHeight() - 8 * getResources().getDisplayMetrics().density, paint);
    }
}
