package com.teltenor.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.teltenor.dam.device.LocalStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The splash as WelcomeActivity drives it, after the SDK is started as the application starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DamSplashTest {
    private int loadResult = -1;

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
}
