package com.teltenor.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.teltenor.dam.device.LocalStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each ad format as the app's screens drive it, against the ad service stand-in, which has no ad:
 * every load ends with the no-ad code 4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AdFormatsTest {
    private final int[] code = {-1};
    private Activity activity;

    @Before
    public void startSdk() throws Exception {
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private int awaitCode() throws InterruptedException {
        for (int i = 0; i < 500 && code[0] == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return code[0];
    }

    @Test
    public void banner() throws Exception {
        DamBanner banner = new DamBanner(activity, null);
        banner.setAnimateType(DamBanner.AnimateType.CoverBottom2Top);
        banner.setAdSize(DamBanner.Size.BannerAuto);
        banner.setAdUnitID("banner-slot");
        banner.setCallback(new DamBanner.Callback() {
            @Override
            public void bannerDidDisplayed(DamBanner b, int action) {
                code[0] = action;
            }

            @Override
            public void bannerDidSelected(DamBanner b) {
            }
        });
        banner.load();
        assertEquals(4, awaitCode());
        banner.unLoad();
    }

    @Test
    public void nativeFeed() throws Exception {
        DamNative ads = new DamNative(activity, 720, -1);
        ads.setAdUnitID("native-slot");
        ads.requestReadyContent(new DamNative.ContentLoadingCallback() {
            @Override
            public void damNativeDidPreparedAd(DamNative n, DamNative.DamNativeContentLoadResult result) {
                code[0] = result.error;
            }
        });
        assertEquals(4, awaitCode());
    }

    @Test
    public void focus() throws Exception {
        DamFocus focus = new DamFocus(activity, 720, 405);
        focus.setAdUnitID("focus-slot");
        focus.requestReadyContent(new DamFocus.ContentLoadingCallback() {
            @Override
            public void damFocusDidPreparedAd(DamFocus f, DamFocus.DamFocusContentLoadResult result) {
                code[0] = result.error;
            }
        });
        assertEquals(4, awaitCode());
    }

    @Test
    public void interstitial() throws Exception {
        DamInterstitial interstitial = new DamInterstitial(activity, DamInterstitial.Size.values()[0]);
        interstitial.setAdUnitID("interstitial-slot");
        interstitial.setCallback(new DamInterstitial.Callback() {
            @Override
            public void interstitialLoadComplete(DamInterstitial i, int result) {
                code[0] = result;
            }

            @Override
            public void interstitialDidSelected(DamInterstitial i) {
            }

            @Override
            public void interstitialDidClosed(DamInterstitial i) {
            }
        });
        interstitial.load();
        assertEquals(4, awaitCode());
    }
}
