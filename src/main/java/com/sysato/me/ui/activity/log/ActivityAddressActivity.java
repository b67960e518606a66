/*
 * Shows a single location on a Baidu map: the screen reads an ActivityInfo from the "address"
 * intent extra, parses its latitude and longitude strings to doubles, and hands them to a
 * MapViewHelper wrapped around the layout's MapView.
 */
package com.sysato.me.ui.activity.log;

import android.os.Bundle;
import android.view.View;

import cn.intracircle.cnt.R;

import com.baidu.mapapi.map.MapView;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.locate.MapViewHelper;

public class ActivityAddressActivity extends WZActivity {

    private MapView mapView;
    private MapViewHelper mapLocationHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_layout);

        clearLoadingState();

        // Must follow clearLoadingState(), which creates mapLocationHelper. Without the extra, the
        // map is left unpositioned.
        loadAddress();

    }

    private void clearLoadingState() {

        findViewById(R.id.activity_address_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mapView = (MapView) findViewById(R.id.activity_address_view);
        mapLocationHelper = new MapViewHelper(mapView);
    }

    private void loadAddress() {

        ActivityInfo activityInfo = (ActivityInfo) getIntent().getSerializableExtra("address");
        if (activityInfo != null) {
            // Double.parseDouble throws on a null or non-numeric coordinate string.
            mapLocationHelper.showLocation(Double.parseDouble(activityInfo.getLatitude()), Double.parseDouble(activityInfo.getLongitude()));
        }

    }

}
