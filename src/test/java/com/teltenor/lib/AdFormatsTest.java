package com.teltenor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;

import com.teltenor.dam.device.LocalStore;
import com.teltenor.dam.external.DamDownloadService;
import com.teltenor.dam.layout.cache.VerticalTextElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each ad format as a caller drives it, against the ad service stand-in, which answers each bid request with
 * one ad for the slot and format asked: the load ends with code 0 and the ad's title is shown. Clicking the
 * interstitial's download ad downloads the app file with a notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdFormatsTest {
    /**
     * -1 means no result yet; it is a one-element array so that callbacks in anonymous classes can
     * write to it. JUnit makes a new instance for each test, so every test starts at -1.
     */
    private final int[] code = {-1};
    private Activity activity;

    @Before
    public void startSdk() throws Exception {
        BackendStandIn.ensureStarted();
        // Clears the cached store so that the events of one test do not reach the next.
        java.lang.reflect.Field f = LocalStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // the SDK's switches listen on the application that first started it; each test has its own
        f = com.teltenor.dam.config.DebugFlags.class.getDeclaredField("receiver");
        f.setAccessible(true);
        // Cleared so that the receiver set up by an earlier test's start is not kept for this one.
        f.set(null, null);
        DamManager.start(RuntimeEnvironment.getApplication(), "test-pub", "test-app", "intracircle");
        // the service answers only bid requests with a token it gave
        assertEquals(Boolean.TRUE, SdkInitialization.await(500));
        // This activity hosts every view and dialog that the formats show.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Sleeping first lets the SDK's background threads post their answers, and idling then runs
     * those answers on the main thread.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int awaitCode() throws InterruptedException {
        // Up to 500 rounds of about 20 ms, roughly ten seconds. On time-out it returns -1, so an
        // assertion of 0 fails and shows that no answer came.
        for (int i = 0; i < 500 && code[0] == -1; i++) {
            idle();
        }
        return code[0];
    }

    /** The texts shown under the view. */
    private static String texts(View view) {
        // Walks the tree depth first in child order and adds each visible TextView's text followed
        // by '|'. Only the TextView's own visibility is checked, not its parents'. A label that
        // splits a title into one view per character therefore gives 新|标|题|.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void banner() throws Exception {
        DamBanner banner = new DamBanner(activity, null);
        activity.setContentView(banner, new ViewGroup.LayoutParams(720, 112));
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
        assertEquals(0, awaitCode());
        // The title reaches the test only as the text of a visible TextView, and the assertion
        // message shows everything texts found.
        assertTrue(texts(banner), texts(banner).contains("内圈精选横幅广告"));
        banner.unLoad();
    }

    @Test
    public void bannerUnderOtherViewsShowsItsAdInItsOwnBounds() throws Exception {
        android.widget.LinearLayout page = new android.widget.LinearLayout(activity);
        page.setOrientation(android.widget.LinearLayout.VERTICAL);
        page.addView(new View(activity), new ViewGroup.LayoutParams(720, 300));
        DamBanner banner = new DamBanner(activity, null);
        page.addView(banner, new ViewGroup.LayoutParams(720, 112));
        activity.setContentView(page);
        // One idle lets the page lay out, so the bounds read below are set.
        idle();
        // the banner lies 300px down the page; its ad fills the banner, not a place 300px below it
        View ad = banner.getChildAt(0);
        assertEquals(300, banner.getTop());
        // Child positions are relative to the banner, so an ad that fills it has top 0 and a
        // bottom equal to the banner's height.
        assertEquals(0, ad.getTop());
        assertEquals(banner.getHeight(), ad.getBottom());
    }

    @Test
    public void aVerticalLabelGivenNewTextShowsOnlyThatText() throws Exception {
        java.util.HashMap<String, Object> conf = new java.util.HashMap<String, Object>();
        conf.put("type", "Label");
        conf.put("vertical", true);
        conf.put("text", "旧标题");
        VerticalTextElement label = new VerticalTextElement(activity, conf);
        // The old text from the config must not remain beside the new one: each of the three
        // characters shows exactly once, in order.
        label.setLayoutText("新标题");
        assertEquals("新|标|题|", texts(label));
    }

    @Test
    public void aRequestSentOnTheMainThreadAnswersThereLater() throws Exception {
        final Thread[] answeredOn = new Thread[1];
        // as the SDK's start asks for its slots
        com.teltenor.dam.download.HttpClientHolder.getClient().get(
                com.teltenor.dam.config.EndpointUrls.getQuerySlotsUrl(), new com.teltenor.http.HttpClient.ResponseCallback() {
            @Override
            public void onResponse(com.teltenor.http.HttpClient.Request2 response) {
                answeredOn[0] = Thread.currentThread();
            }
        });
        // Right after the call nothing has answered, so the callback is not run inside get.
        assertEquals(null, answeredOn[0]);
        for (int i = 0; i < 500 && answeredOn[0] == null; i++) {
            idle();
        }
        // Robolectric runs the test on the main looper's thread, so the answer has to be posted
        // there and runs only while idle drains the looper.
        assertEquals(Looper.getMainLooper().getThread(), answeredOn[0]);
    }

    @Test
    public void theSdkSwitchesTakeOnlyTheAppsOwnBroadcasts() {
        int receivers = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("com.addam.builtin.downloader.enable")) {
                receivers++;
                // The masked flags must equal the mask, which means the receiver was registered as
                // not exported.
                assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
            }
        }
        // Exactly one receiver on this test's application holds the action.
        assertEquals(1, receivers);
    }

    @Test
    public void nativeFeed() throws Exception {
        DamNative ads = new DamNative(activity, 720, -1);
        ads.setAdUnitID("native-slot");
        final DamNative.DamNativeContent[] content = new DamNative.DamNativeContent[1];
        ads.requestReadyContent(new DamNative.ContentLoadingCallback() {
            @Override
            public void damNativeDidPreparedAd(DamNative n, DamNative.DamNativeContentLoadResult result) {
                content[0] = result.content;
                // The content is stored before the code, because the test waits on the code alone
                // and only then reads the content.
                code[0] = result.error;
            }
        });
        assertEquals(0, awaitCode());
        FrameLayout row = new FrameLayout(activity);
        activity.setContentView(row);
        // The ad is bound into an empty row that is set as the activity's content, and its title
        // is looked for there.
        assertTrue(content[0].bind(row));
        assertTrue(texts(row), texts(row).contains("内圈精选信息流广告"));
    }

    @Test
    public void focus() throws Exception {
        DamFocus focus = new DamFocus(activity, 720, 405);
        focus.setAdUnitID("focus-slot");
        final DamFocus.DamFocusContent[] content = new DamFocus.DamFocusContent[1];
        focus.requestReadyContent(new DamFocus.ContentLoadingCallback() {
            @Override
            public void damFocusDidPreparedAd(DamFocus f, DamFocus.DamFocusContentLoadResult result) {
                content[0] = result.content;
                code[0] = result.error;
            }
        });
        assertEquals(0, awaitCode());
        FrameLayout page = new FrameLayout(activity);
        activity.setContentView(page);
        // Unlike the native feed, the result of bind is not checked here; only the title shown in
        // the page counts.
        content[0].bind(page);
        assertTrue(texts(page), texts(page).contains("内圈精选焦点图广告"));
    }

    private DamInterstitial loadInterstitial() throws InterruptedException {
        DamInterstitial interstitial = new DamInterstitial(activity, DamInterstitial.Size.Size250x300);
        interstitial.setAdUnitID("interstitial-slot");
        interstitial.setCallback(new DamInterstitial.Callback() {
            @Override
            public void interstitialLoadComplete(DamInterstitial i, int result) {
                code[0] = result;
            }

            @Override
            public void interstitialDidSelected(DamInterstitial i) {
                // 100 marks a selection, so the click test can tell a selection apart from the
                // load's 0.
                code[0] = 100;
            }

            @Override
            public void interstitialDidClosed(DamInterstitial i) {
            }
        });
        interstitial.load();
        // The ad is shown only after a load with code 0, so callers receive an interstitial that
        // is already on screen.
        assertEquals(0, awaitCode());
        interstitial.show();
        return interstitial;
    }

    @Test
    public void interstitial() throws Exception {
        loadInterstitial();
        // The latest dialog is the one that show opened, and its decor view holds the ad's views.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = texts(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("内圈精选插屏广告"));
    }

    /** The view that takes the touches on the ad: the deepest one with a touch listener. */
    private static View touchTarget(View view) {
        if (view instanceof ViewGroup) {
            // Children are searched last to first, the order in which they lie on top, and a
            // child's result wins over its parent's. The deepest view with a listener on the
            // topmost branch is returned, or null if no view has one.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = touchTarget(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return shadowOf(view).getOnTouchListener() != null ? view : null;
    }

    @Test
    public void clickedDownloadAdDownloadsTheAppWithItsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // on a device the app's external files lie inside the external storage, as here
        cn.intracircle.cnt.StartApp.holdsAppFiles();
        ServiceController<DamDownloadService> service = Robolectric.buildService(DamDownloadService.class).create();
        loadInterstitial();
        View ad = touchTarget(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertNotNull(ad);
        // the ad takes no click in its first second
        Thread.sleep(1100);
        // Event times come from uptimeMillis, the clock MotionEvent uses. Down and up share a down
        // time, and the up comes 80 ms later at the same point (40, 60) in the ad's coordinates.
        long now = SystemClock.uptimeMillis();
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 60, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 40, 60, 0));
        // Idling runs what the touch posted, so the selection callback has set the code to 100.
        idle();
        assertEquals("the ad was selected", 100, code[0]);

        // not on Wi-Fi: the user is asked first, and chooses to download now
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation is now the latest dialog, shown above the interstitial.
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("是否确认立即下载该程序"));
        confirm.findViewById(2).performClick();
        Intent request = null;
        // Drains every started-service intent and keeps the last one that has a download URL.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.hasExtra("dm_url")) {
                request = i;
            }
        }
        assertNotNull("download request sent to the service", request);
        assertEquals("https://ads.example:8443/addam/v1/files/app.apk", request.getStringExtra("dm_url"));
        // Delivered as the service's start command, with flags 0 and start id 1.
        service.withIntent(request).startCommand(0, 1);

        // the download's notification ends with the file downloaded, to be installed
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = null;
        // Each round reads all posted notifications, for at most 500 rounds of about 20 ms.
        for (int i = 0; i < 500 && done == null; i++) {
            idle();
            for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
                CharSequence text = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
                if (text != null && text.toString().contains("下载已完成")) {
                    done = text.toString();
                }
            }
        }
        assertNotNull("notification of the finished download", done);
    }
}
