/*
 * Picks an address either from location search results or as free text, and returns it to the
 * caller with result code 12001 under the "address" extra. A location provider drives the
 * searches: the first location fix starts a reverse geocode near the fix or a city keyword search,
 * and POI results refill the list behind the adapter. The text watcher starts a keyword search on
 * each edit and resets the two-step confirm. The provider is started by cancelSearch, stopped when
 * a fix arrives, and stopped and released in onDestroy.
 */
package com.sysato.me.ui.activity.log;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.SelectAdderssInfo;
import com.sysato.me.ui.adapter.AddressListAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.BytesLimitEditText;
import com.sysato.me.locate.BaiduLocationProvider;
import com.sysato.me.locate.LocationInfo;
import com.sysato.me.locate.LocationProvider;

import java.util.ArrayList;
import java.util.List;

public class SelectAddressActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Button backButton;
    private Button confirmButton;
    private BytesLimitEditText searchEditText;
    private View clearSearchButton;

    private ListView addressListView;
    private AddressListAdapter addressAdapter;

    private String selectedName;
    private SelectAdderssInfo selectedAddress;

    private List<LocationInfo> addressResults;

    /**
     * Flags the second step of confirming free text: the first press clears the coordinates and
     * relabels the button, and the second press returns the typed name. Any text change resets it.
     */
    private boolean addressConfirmed = false;

    private LocationProvider addressService;

    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Reads the whole trimmed field rather than s, so text of only spaces counts as empty:
        // that hides the clear button, disables confirm and restarts location through
        // cancelSearch.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            String text = searchEditText.getText().toString().trim();
            addressConfirmed = false;

            if (text.length() > 0) {

                clearSearchButton.setVisibility(View.VISIBLE);
                confirmButton.setEnabled(true);
                confirmButton.setText(getResources().getText(R.string.select_address_select));

                searchByKeyword(text);

            } else {

                clearSearchButton.setVisibility(View.GONE);
                confirmButton.setEnabled(false);

                cancelSearch();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_activity_address);

        clearLoadingState();

        // Must run after clearLoadingState, because initData uses addressListView and
        // searchEditText, which clearLoadingState looks up.
        initData();
    }

    @Override
    protected void onDestroy() {

        // The cast relies on initData having created addressService as the concrete provider
        // class.
        addressService.stop();
        ((BaiduLocationProvider)addressService).release();

        super.onDestroy();
    }

    private void clearLoadingState() {
        searchEditText = (BytesLimitEditText) findViewById(R.id.quick_search_editview);
        // Limits the search text by byte count, not by character count.
        searchEditText.setMaxBytes(120);
        searchEditText.requestFocus();

        backButton = (Button) findViewById(R.id.select_address_back_btn);
        backButton.setOnClickListener(this);

        confirmButton = (Button) findViewById(R.id.select_address_confirm_btn);
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(this);

        addressListView = (ListView) findViewById(R.id.select_address_list);
        addressListView.setOnItemClickListener(this);
        // Hides the keyboard on any touch of the list; returning false lets the list still scroll
        // and handle clicks.
        addressListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        clearSearchButton = findViewById(R.id.quick_search_editview_clear);
        clearSearchButton.setOnClickListener(this);
    }

    private void initData() {

        addressResults = new ArrayList<LocationInfo>();
        addressAdapter = new AddressListAdapter(this, addressResults);
        addressListView.setAdapter(addressAdapter);

        // 初始化服务
        addressService = new BaiduLocationProvider(this);
        // On a non-null fix, stops location updates so only one fix is used, and stores its
        // description as selectedName, the city argument of every later keyword search. An empty
        // search field leads to a reverse geocode at the fix; otherwise the typed keyword is
        // searched. Null results and failures are ignored.
        addressService.setLocationCallback(new LocationProvider.LocationCallback() {

            @Override
            public void onLocationReceived(LocationInfo result) {

                if (result != null) {

                    addressService.stop();

                    selectedName = result.locationDescribe;

                    // 判断一下是否输入作为关键字端城市内搜索
                    String keyword = searchEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(keyword)) {

                        searchNearby(result.latitude, result.longitude);

                    } else {

                        searchByKeyword(keyword);
                    }
                }
            }

            @Override
            public void onFailure() {

            }
        });

        // Replaces all results with the new POI list; a null list leaves the results empty. After
        // a non-null list the view scrolls back to the first row 150 ms later.
        addressService.setPoiResultCallback(new LocationProvider.PoiResultCallback() {

            @Override
            public void onPoiListReceived(List<LocationInfo> poiList) {
                addressResults.clear();

                if (poiList != null) {

                    addressResults.addAll(poiList);

                    addressListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            addressListView.setSelection(0);
                        }
                    }, 150);
                }

                addressAdapter.notifyDataSetChanged();
            }
        });

        // Uses the address passed in by the caller; without one, it starts from an empty name and
        // coordinates of 0.0.
        SelectAdderssInfo origin = (SelectAdderssInfo) getIntent().getSerializableExtra("address");
        if (origin != null) {
            selectedAddress = origin;
        } else {
            selectedAddress = new SelectAdderssInfo();
            selectedAddress.setLocName("");
            selectedAddress.setLatitude(0.0);
            selectedAddress.setLongitude(0.0);
        }

        // The name is filled in before the watcher is attached, so the prefill neither starts a
        // keyword search nor resets the confirm state.
        searchEditText.setText(selectedAddress.getLocName());
        searchEditText.setSelection(searchEditText.length());
        searchEditText.requestFocus();

        searchEditText.addTextChangedListener(searchTextWatcher);

        // 优先从选择的地点周边搜索
        if (selectedAddress.getLatitude() != 0.0 && selectedAddress.getLongitude() != 0.0) {

            searchNearby(selectedAddress.getLatitude(), selectedAddress.getLongitude(),
                selectedAddress.getLocName());

        } else if (TextUtils.isEmpty(selectedAddress.getLocName())) {
            cancelSearch();
        } else {
            cancelSearch();
        }
    }

    private void cancelSearch() {
        // Starts the location provider; the outcome only arrives through the location callback set
        // in initData.
        addressService.start();
    }

    /**
     * 在选中的点周边搜索
     */
    private void searchNearby(double latitude, double longitude, String keyword) {
        addressService.searchNearby(latitude, longitude, 300, keyword);
    }

    /**
     * 在当前点周边搜索
     */
    private void searchNearby(double latitude, double longitude) {
        addressService.reverseGeocode(latitude, longitude);
    }

    /**
     * 直接关键字查找
     */
    private void searchByKeyword(String keyword) {
        // Passes selectedName as the city, which stays null until the first location fix has
        // arrived.
        addressService.searchInCity(selectedName, keyword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_address_back_btn: {
                setResult(Activity.RESULT_CANCELED);
                finish();

                break;
            }
            case R.id.select_address_confirm_btn: {

                String name = searchEditText.getText().toString().trim();
                // A confirmed press returns the typed name with the coordinates as they stand,
                // which are 0.0 if the first press cleared them.
                if (addressConfirmed) {

                    selectedAddress.setLocName(name);

                    Intent intent = new Intent();
                    intent.putExtra("address", selectedAddress);

                    setResult(12001, intent);
                    finish();

                } else {

                    // An empty name does nothing, so confirm needs some typed text before its
                    // first step.
                    if (name.length() > 0) {

                        selectedAddress.setLatitude(0.0);
                        selectedAddress.setLongitude(0.0);

                        confirmButton.setClickable(true);
                        confirmButton.setText(getResources().getText(R.string.select_address_finish));

                        addressConfirmed = true;
                    }
                }

                break;
            }
            // Setting empty text fires the watcher, which disables confirm and restarts location.
            case R.id.quick_search_editview_clear: {
                if (searchEditText != null) {
                    searchEditText.setText("");
                    clearSearchButton.setVisibility(View.GONE);
                }

                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Copies the chosen result's coordinates and description into selectedAddress and returns
        // at once with result code 12001.
        if (position < addressResults.size()) {
            LocationInfo result = addressResults.get(position);

            selectedAddress.setLatitude(result.latitude);
            selectedAddress.setLongitude(result.longitude);
            selectedAddress.setLocName(result.locationDescribe);

            Intent intent = new Intent();
            intent.putExtra("address", selectedAddress);

            setResult(12001, intent);
            finish();
        }
    }
}
