package com.teltenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.teltenor.dam.device.LocalStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The splash as WelcomeActivity drives it, after the SDK is started as the application starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DamSplashTest {
    private int loadResult = -1;

    /** Each test starts with a store of its own (LocalStore keeps its instance for the process). */
    @Before
    public void freshStore() throws Exception {
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void loadSplash(String slot) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        activity.setContentView(container);

        DamSplash splash = new DamSplash(activity, container);
        splash.setAdUnitID(slot);
        splash.setCallback(new DamSplash.Callback() {
            @Override
            public void splashLoadComplete(DamSplash s, int result) {
                loadResult = result;
            }

            @Override
            public void splashDidSelected(DamSplash s) {
            }

            @Override
            public void splashDidClosed(DamSplash s) {
            }
        });
        splash.load();
        for (int i = 0; i < 300 && loadResult == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void blockedDayEndsTheLoadWithCodeSix() throws Exception {
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        LocalStore.getInstance().makeTodayBlocked();

        loadSplash("splash-slot");

        assertEquals(6, loadResult);
    }

    @Test
    public void adServiceWithNoAdEndsTheLoadWithCodeFour() throws Exception {
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        final Boolean[] initialized = new Boolean[1];
        DamManager.initialize(new DamManager.Callback() {
            @Override
            public void initialized(boolean result) {
                initialized[0] = result;
            }
        });
        for (int i = 0; i < 300 && initialized[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the stand-in gave a token, which the SDK keeps
        assertEquals(Boolean.TRUE, initialized[0]);
        assertFalse(com.teltenor.dam.device.TokenManager.getToken().getTokenidFromAddamToken().isEmpty());

        loadSplash("welcome-splash");

        // the stand-in answers the bid request 204: no ad
        assertEquals(4, loadResult);
    }
}
