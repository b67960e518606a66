/*
 * Checks that AdLoader calls back with an error code and no data when a slot's RetryThrottle has
 * recorded a failure, or when LocalStore marks today as blocked. setUp resets the LocalStore
 * singleton by reflection and sets up the application context, the store, the device builder and
 * the app info before any load. The load helper runs one request and waits for its callback.
 */
package com.teltenor.dam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.teltenor.dam.ad.core.AdLoader;
import com.teltenor.dam.ad.core.RetryThrottle;
import com.teltenor.dam.device.AppInfoHolder;
import com.teltenor.dam.device.DamDeviceBuilder;
import com.teltenor.dam.device.DeviceAppInfo;
import com.teltenor.dam.device.LocalStore;
import com.teltenor.device.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * AdLoader answers without asking the ad service while a slot is throttled (250) and while today
 * is blocked (251).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdLoaderRulesTest {
    /**
     * result[0] is a flag set by the callback, result[1] holds its handleResult and result[2] its
     * code; data keeps the ads object.
     */
    private final int[] result = new int[3];
    private Object data;

    @Before
    public void setUp() throws Exception {
        // Clearing the private static instance field leaves no LocalStore from an earlier test
        // before initialize runs with this test's Application.
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        AppContext.appContext = app;
        LocalStore.initialize(app);
        DamDeviceBuilder.init(app);
        DeviceAppInfo info = new DeviceAppInfo(app);
        info.setAppId("test-app");
        AppInfoHolder.setAppInfo(info);
    }

    private void load(String slot) throws InterruptedException {
        // The flag is cleared before each load so that a second call does not see the first call's
        // callback.
        result[0] = 0;
        AdLoader loader = new AdLoader();
        loader.setPositionId(slot);
        loader.loadAds(new AdLoader.LoadCallback() {
            @Override
            public void onAdsLoaded(int handleResult, Object ads, int code) {
                result[0] = 1;
                result[1] = handleResult;
                result[2] = code;
                data = ads;
            }
        });
        // Waits up to 200 rounds of 20 ms, about 4 seconds, and idles the main looper each round
        // in case the callback is posted there.
        for (int i = 0; i < 200 && result[0] == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("callback ran", 1, result[0]);
    }

    @Test
    public void throttledSlotAndBlockedDayAnswerWithoutRequest() throws Exception {
        // The failure is recorded in the registry singleton before the load, under the same slot
        // id that setPositionId receives.
        RetryThrottle.ThrottleRegistry.getInstance().getThrottle("throttled-slot").recordFailure();
        load("throttled-slot");
        assertEquals(2, result[1]);
        assertEquals(250, result[2]);
        // A throttled answer carries an empty list, not null.
        assertTrue(((List<?>) data).isEmpty());

        LocalStore.getInstance().makeTodayBlocked();
        assertTrue(LocalStore.getInstance().isTodayBlocked());
        // A fresh slot has no recorded failure, so code 251 here comes from the blocked day alone.
        load("fresh-slot");
        assertEquals(2, result[1]);
        assertEquals(251, result[2]);
    }
}
