package com.sysato.me.ui.activity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.BackendStandIn;

import com.teltenor.lib.DamNative;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * D3: the native ad that an activity list puts among its rows (BaseActivityListActivity asks DamNative for a
 * ready ad) is shown by HeaderItemAdapter in the row's ad container, with the ad's texts.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HeaderItemAdapterAdTest {

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Collects visible TextView texts depth-first, each followed by '|'. A hidden ViewGroup is
        // skipped with all its children.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void servedNativeAdIsShownInItsRow() throws Exception {
        BackendStandIn.ensureStarted();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DamNative ads = new DamNative(activity, 720, -1);
        ads.setAdUnitID("activity-list-feed");
        final DamNative.DamNativeContentLoadResult[] loaded = new DamNative.DamNativeContentLoadResult[1];
        // the application asked its ad token as it started; the load waits for nothing else
        for (int i = 0; i < 20 && (loaded[0] == null || loaded[0].error != 0); i++) {
            // Cleared before each request, so an earlier failed result is not read as this one.
            loaded[0] = null;
            ads.requestReadyContent(new DamNative.ContentLoadingCallback() {
                @Override
                public void damNativeDidPreparedAd(DamNative n, DamNative.DamNativeContentLoadResult result) {
                    loaded[0] = result;
                }
            });
            // Each attempt waits up to 300 × 20 ms, about 6 s, idling the main looper every round.
            for (int j = 0; j < 300 && loaded[0] == null; j++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // If all attempts time out, loaded[0] is null here and the test fails with a
        // NullPointerException.
        assertEquals(0, loaded[0].error);

        List<Object> items = new ArrayList<Object>();
        items.add(loaded[0].content);
        ListView list = new ListView(activity);
        activity.setContentView(list);
        HeaderItemAdapter adapter = new HeaderItemAdapter(activity, items, 0);
        // A null convertView makes the adapter build a new row for the ad.
        View row = adapter.getView(0, null, list);

        String shown = texts(row);
        assertTrue(shown, shown.contains("内圈精选信息流广告"));
    }
}
