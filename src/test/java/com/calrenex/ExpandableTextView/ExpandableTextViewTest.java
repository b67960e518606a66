/*
 * Robolectric tests of how ExpandableTextView folds and opens a ten-line text at a fixed width.
 * setUp sets the text and finds the toggle inside the view. Each test then runs measure() before
 * it reads any state, because the assertions check what a measure pass leaves in the inner
 * TextView's max-lines setting and in the toggle's visibility. Folded means six lines and a
 * visible toggle. Opened, or with expanding turned off, means Integer.MAX_VALUE lines.
 */
package com.calrenex.ExpandableTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandableTextViewTest {

    private ExpandableTextView view;
    private TextView toggle;

    @Before
    public void setUp() {
        view = new ExpandableTextView(RuntimeEnvironment.getApplication());
        // Builds "1\n2\n…\n10", which is ten lines. That is more than the six the folded view
        // keeps, so the toggle has something to open.
        StringBuilder text = new StringBuilder("1");
        for (int i = 2; i <= 10; i++) {
            text.append('\n').append(i);
        }
        view.setText(text);
        // The toggle is looked up inside the view, so the view has to exist before this line runs.
        toggle = (TextView) view.findViewById(R2.Id.expand_collapse);
    }

    private void measure() {
        // The width is exactly 480 px and the height is unspecified, so the text can take all the
        // lines it needs while it is measured.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void longTextFoldsAndTheToggleOpensIt() {
        measure();
        assertTrue(view.isCollapsed());
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(6, view.getTextView().getMaxLines());

        // After the click the view is measured again, and only then are the opened state and the
        // unlimited line count checked.
        toggle.performClick();
        measure();
        assertFalse(view.isCollapsed());
        assertEquals(Integer.MAX_VALUE, view.getTextView().getMaxLines());
    }

    @Test
    public void aListenerDecidesAndExpandingCanBeTurnedOff() {
        // A one-element array, so the anonymous listener can change a count that the test method
        // reads afterwards.
        final int[] clicks = new int[1];
        view.setCollapseListener(new ExpandableTextView.CollapseListener() {
            @Override
            public void onCollapseClick(View v) {
                clicks[0]++;
            }
        });
        measure();
        toggle.performClick();
        assertEquals(1, clicks[0]);
        // With a listener set, the click reaches the listener and the view stays folded.
        assertTrue(view.isCollapsed());

        // Turning expanding off and measuring again hides the toggle and lifts the line limit.
        view.setExpandEnable(false);
        measure();
        assertEquals(View.GONE, toggle.getVisibility());
        assertEquals(Integer.MAX_VALUE, view.getTextView().getMaxLines());
    }
}
