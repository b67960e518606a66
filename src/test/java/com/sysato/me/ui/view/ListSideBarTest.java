/*
 * Drives ListSideBar with synthetic touch events and records every letter its listener receives,
 * checking which slot a y position falls in and when a report is held back. The helper touch
 * builds a single event at x = 5 and dispatches it straight to the view, so no window or parent
 * takes part. The sequence also shows that lifting the finger clears the remembered letter.
 */
package com.sysato.me.ui.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The letter index of the friend, public account and group member lists: a finger on slot i of
 * the 27 reports LETTERS[i] once per change, and the "#" slot and places outside never report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListSideBarTest {

    /**
     * Down time and event time are the same, since only the y position decides the slot; the event
     * is recycled once dispatch returns.
     */
    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 5, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void reportsTheLetterUnderTheFingerOncePerChange() {
        ListSideBar bar = new ListSideBar(RuntimeEnvironment.getApplication());
        // 27 slots of 20 px each
        bar.layout(0, 0, 20, 540);

        final List<String> letters = new ArrayList<String>();
        bar.setOnTouchingLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                letters.add(letter);
            }
        });

        // With 20 px slots a y of 10 gives 10 / 20 = 0, the "#" slot.
        touch(bar, MotionEvent.ACTION_DOWN, 10);   // "#": no report
        touch(bar, MotionEvent.ACTION_MOVE, 105);  // slot 5
        touch(bar, MotionEvent.ACTION_MOVE, 110);  // still slot 5: no second report
        touch(bar, MotionEvent.ACTION_MOVE, 530);  // last slot
        touch(bar, MotionEvent.ACTION_MOVE, 600);  // below the bar: no report
        touch(bar, MotionEvent.ACTION_UP, 600);
        touch(bar, MotionEvent.ACTION_DOWN, 530);  // lifting cleared the selection, so Z reports again

        // Integer division maps 105 to slot 5 and 530 to slot 26, which the class comment's
        // LETTERS[i] gives as E and Z; 600 / 20 = 30 lies past the last slot and adds nothing.
        List<String> expected = new ArrayList<String>();
        expected.add("E");
        expected.add("Z");
        expected.add("Z");
        assertEquals(expected, letters);
    }
}
