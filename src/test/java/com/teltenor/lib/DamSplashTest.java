/*
 * Robolectric tests that load a DamSplash into a RelativeLayout on a built Activity and check the
 * result code that its callback reports. Each test first puts the SDK into one state through
 * DamManager.start and LocalStore: today blocked, a token obtained from BackendStandIn, or a
 * forged token saved locally. Then loadSplash runs the load and polls the main looper until the
 * callback fires. The store is reset before each test so that a blocked day or a saved token
 * cannot leak into the next test.
 */
package com.teltenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.BackendStandIn;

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
    /**
     * -1 means no callback has arrived yet, and the polling loop in loadSplash waits while it
     * holds. A second load in the same test must set it back to -1 first, or the loop ends at once
     * with the old code.
     */
    private int loadResult = -1;
    private RelativeLayout container;
    private DamSplash splash;

    /** Each test starts with a store of its own (LocalStore keeps its instance for the process). */
    @Before
    public void freshStore() throws Exception {
        // Setting the static field to null drops the cached instance, so the next getInstance call
        // starts from an empty store. If the field is renamed, getDeclaredField throws and every
        // test fails here.
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void loadSplash(String slot) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new RelativeLayout(activity);
        activity.setContentView(container);
        // Runs the work that the activity setup queued on the main looper before the splash is
        // attached.
        shadowOf(Looper.getMainLooper()).idle();

        splash = new DamSplash(activity, container);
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
        // Waits up to 300 rounds of 20 ms, about 6 seconds. Each round drains the main looper so
        // that callbacks posted there run. If none arrives, loadResult stays -1 and the assertion
        // reports -1.
        for (int i = 0; i < 300 && loadResult == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void blockedDayEndsTheLoadWithCodeSix() throws Exception {
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        // Must come after start, which the store state is set on top of. The load is expected to
        // stop on the blocked day alone, so BackendStandIn is not started.
        LocalStore.getInstance().makeTodayBlocked();

        loadSplash("splash-slot");

        assertEquals(6, loadResult);
    }

    private void startWithToken() throws Exception {
        BackendStandIn.ensureStarted();
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        // the stand-in gave a token, which the SDK keeps
        assertEquals(Boolean.TRUE, SdkInitialization.await(300));
        // Checks that the token is really held before any load depends on it.
        assertFalse(com.teltenor.dam.device.TokenManager.getToken().getTokenidFromAddamToken().isEmpty());
    }

    @Test
    public void servedAdIsShownAndASlotWithoutAdEndsWithCodeFour() throws Exception {
        startWithToken();

        loadSplash("welcome-splash");
        // 0 is the code this test takes as an ad being served.
        assertEquals(0, loadResult);
        // looked at before the looper runs on: its 5-second countdown would close it
        splash.show();
        assertTrue(texts(container), texts(container).contains("内圈精选开屏广告"));
        assertTrue(texts(container), texts(container).contains("关闭广告"));

        // the service has no ad for this slot and answers 204
        loadResult = -1;
        loadSplash("noad-splash");
        assertEquals(4, loadResult);
    }

    @Test
    public void tokenTheServiceDidNotGiveEndsWithCodeSeven() throws Exception {
        BackendStandIn.ensureStarted();
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        // The token is built and serialized locally and saved as if it had been issued, so the SDK
        // sends a token the service never gave out.
        com.teltenor.dam.models.store.Token token = new com.teltenor.dam.models.store.Token();
        token.setAddamTokenBytes(com.teltenor.dam.models.rest.DamModels.TokenResp.newBuilder()
                .setToken("forged-token").setDamid("forged-damid").build().toByteArray());
        LocalStore.getInstance().saveToken(token);

        loadSplash("welcome-splash");

        // respcode 2: the SDK asks a new token and reports code 7
        assertEquals(7, loadResult);
    }

    /**
     * Walks the view tree depth-first, adding each TextView's text followed by '|' and visiting
     * children in index order. The result is used both as the text to search and as the failure
     * message.
     */
    private static String texts(android.view.View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) view).getText()).append('|');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
