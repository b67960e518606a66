/*
 * Drives the location provider with a fix and place lists given through system properties, and
 * records every callback in order in the received list. The first test shows that a start with no
 * fix reports a failure. It also shows that a start with a full fix reports a LocationInfo
 * carrying the latitude, city, address and description. The second test shows that a text search,
 * a nearby search and a reverse geocode return matching places, that a search with no match
 * delivers null, and that an empty keyword delivers nothing. Callbacks arrive only after the main
 * looper is idled, and clearPlaces resets the properties after each test.
 */
package com.sysato.me.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// WooApplication joins the build with the whole tree; the provider needs no more than a plain Application
@Config(application = Application.class)
public class BaiduLocationProviderTest {

    /**
     * Shared by both callbacks. A failure is stored as the string failure, so one list shows the
     * order of every outcome.
     */
    private final List<Object> received = new ArrayList<Object>();

    private final LocationProvider.LocationCallback locationCallback = new LocationProvider.LocationCallback() {
        public void onLocationReceived(LocationInfo info) {
            received.add(info);
        }

        public void onFailure() {
            received.add("failure");
        }
    };

    private final LocationProvider.PoiResultCallback poiCallback = new LocationProvider.PoiResultCallback() {
        public void onPoiListReceived(List<LocationInfo> infos) {
            received.add(infos);
        }
    };

    @After
    public void clearPlaces() {
        // Clears every property the tests set, so a fix or place list left over from one test
        // can't answer another.
        for (String key : new String[] {"location.latitude", "location.longitude", "location.city",
                "location.address", "location.describe", "location.pois"}) {
            System.clearProperty(key);
        }
    }

    private BaiduLocationProvider provider() {
        BaiduLocationProvider provider = new BaiduLocationProvider(RuntimeEnvironment.getApplication());
        // Both callbacks are attached before any start or search, because results are delivered
        // only to them.
        provider.setLocationCallback(locationCallback);
        provider.setPoiResultCallback(poiCallback);
        return provider;
    }

    @Test
    public void fixCarriesTheStructuredAddressAndNoFixIsAFailure() {
        BaiduLocationProvider provider = provider();
        provider.start();
        // Idling the main looper delivers the pending callback. Without it, received would still
        // be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // No location property is set yet, so the first start ends in onFailure.
        assertEquals("failure", received.get(0));
        provider.stop();

        // The values are given as strings, and the fix reports the latitude back as 30.2590 to
        // within 1e-9.
        System.setProperty("location.latitude", "30.2590");
        System.setProperty("location.longitude", "120.1300");
        System.setProperty("location.city", "杭州市");
        System.setProperty("location.address", "浙江省杭州市西湖区北山街");
        System.setProperty("location.describe", "在断桥附近");
        // Cleared so that index 0 below holds the fix, not the earlier failure.
        received.clear();
        provider.start();
        shadowOf(Looper.getMainLooper()).idle();
        provider.stop();
        LocationInfo info = (LocationInfo) received.get(0);
        assertEquals(30.2590, info.latitude, 1e-9);
        assertEquals("杭州市", info.city);
        assertEquals("浙江省杭州市西湖区北山街", info.address);
        assertEquals("在断桥附近", info.locationDescribe);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void searchesGivePlacesAsLocationInfosAndNothingFoundIsNull() {
        // Each place is written as name|street|city|latitude|longitude, with places separated by
        // semicolons. The asserts show that the name becomes locationDescribe and the street
        // becomes address.
        System.setProperty("location.pois", "断桥残雪|北山街|杭州市|30.2590|120.1510;"
                + "西湖文化广场|中山北路|杭州市|30.2780|120.1660;外滩|中山东一路|上海市|31.2400|121.4900");
        BaiduLocationProvider provider = provider();

        // 空关键字不查询，也不回调
        provider.searchInCity("杭州市", "");
        // Among the Hangzhou places only 西湖文化广场 contains 西湖, so the in-city result has a single
        // entry.
        provider.searchInCity("杭州市", "西湖");
        // 外滩 appears only in Shanghai, far outside the radius around this point, so this search
        // delivers null.
        provider.searchNearby(30.2590, 120.1510, 1000, "外滩");
        // The point lies 0.0005° from 断桥残雪 and about 0.02° from the other Hangzhou place, so only
        // 断桥残雪 comes back.
        provider.reverseGeocode(30.2585, 120.1505);
        shadowOf(Looper.getMainLooper()).idle();

        // Three results for four calls, because the empty-keyword search delivered nothing.
        assertEquals(3, received.size());
        List<LocationInfo> inCity = (List<LocationInfo>) received.get(0);
        assertEquals(1, inCity.size());
        assertEquals("西湖文化广场", inCity.get(0).locationDescribe);
        assertEquals("中山北路", inCity.get(0).address);
        assertEquals(120.1660, inCity.get(0).longitude, 1e-9);
        assertNull(received.get(1));
        List<LocationInfo> near = (List<LocationInfo>) received.get(2);
        assertTrue(near.size() == 1 && "断桥残雪".equals(near.get(0).locationDescribe));
        provider.release();
    }
}
