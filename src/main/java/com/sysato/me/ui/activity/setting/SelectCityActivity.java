/*
 * Lists the cities of one province for the user to pick and returns the choice to the caller. The
 * province arrives as the "province_info" extra. Its cities are read from
 * RegionTable.citiesByProvince by the province code, copied into the list that backs the adapter,
 * and sorted by name. Tapping a plain city returns it as "city_info" with RESULT_OK. Tapping an
 * entry that is itself a DistrictTag opens a further selection screen and forwards the city that
 * screen returns.
 */
package com.sysato.me.ui.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.sysato.me.locate.CityInfo;
import com.sysato.me.locate.DistrictTag;
import com.sysato.me.locate.RegionTable;
import com.sysato.me.ui.adapter.LocationAdapter;
import com.sysato.me.ui.base.WZActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class SelectCityActivity extends WZActivity implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Backing list shared with the adapter; onCreate fills it in place, so it must stay the same
     * instance the adapter was given.
     */
    private ArrayList<CityInfo> cities;
    private LocationAdapter adapter;
    private CityInfo selectedProvince;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_setting);
		clearLoadingState();
        // Must run after clearLoadingState, because initAdapter attaches the adapter to listView,
        // which is only looked up there.
        initAdapter();
        
        selectedProvince = (CityInfo) getIntent().getSerializableExtra("province_info");
        // Only a DistrictTag province has a city table to show. Anything else, including a missing
        // extra, closes the screen at once without calling setResult.
        if(selectedProvince != null && selectedProvince instanceof DistrictTag) {
            // A province code absent from the table leaves the list empty rather than closing the
            // screen.
            if(RegionTable.citiesByProvince.containsKey(selectedProvince.getCode())) {
                HashMap<String, CityInfo> currentCities = RegionTable.citiesByProvince.get(selectedProvince.getCode());
                cities.addAll(currentCities.values());
                Collections.sort(cities, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return  compareByName((CityInfo)o, (CityInfo)o1);
                    }

                    public int compareByName(CityInfo first, CityInfo second) {
                        // A null on either side sorts as less; otherwise names compare in String
                        // order, so cities named "A" and "B" give a negative value and "A" comes
                        // first.
                        return (first == null || second == null ? -1 : first.getName().compareTo(second.getName()));
                    }
                });
            }
        } else {
            finish();
        }
	}

    private void clearLoadingState() {
        Button backButton = (Button) findViewById(R.id.location_activity_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        listView = (ListView)findViewById(R.id.location_activity_list_view);
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_location_all_city, null);
        headerView.setClickable(false);
        // The header row sits above the city rows, so a clicked position does not index cities
        // directly; onItemClick works from the row id instead.
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(this);

    }

    private void initAdapter() {
        cities = new ArrayList<CityInfo>();
        adapter = new LocationAdapter(this, cities);
        listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, final long l) {
        // The row id, as supplied by the adapter, is used as the index into cities. Ids outside
        // 0..size-1, such as a negative id, are ignored.
        if(l >= 0 && l < cities.size()) {
            CityInfo info = cities.get((int)l);
            if(info != null) {
                // 带下级区域的条目需要继续选择
                if(info instanceof DistrictTag) {
                    openMarketSelect(info);
                } else {
                    finishWithCity(info);
                }
            }

        }
    }

    private void openMarketSelect(CityInfo city) {
        // Reuses the "province_info" key, so the next screen receives this entry the same way this
        // one received its province; onActivityResult matches request code 0x01.
        Intent intent = new Intent("com.sysato.me.ui.activity.SELECT_CITY_INTRACIRCLE_MARKET");
        intent.putExtra("province_info", city);
        startActivityForResult(intent, 0x01);
    }

    private void finishWithCity(CityInfo city) {
        // A null city reports RESULT_CANCELED; in either case the screen closes.
        if(city == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent resultData = new Intent();
            resultData.putExtra("city_info", city);
            setResult(RESULT_OK, resultData);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0x01) {
            // A canceled sub-selection leaves this list open so the user can pick again; an OK
            // result is passed straight back to this screen's caller.
            if(resultCode == RESULT_OK) {
                finishWithCity((CityInfo) data.getSerializableExtra("city_info"));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
