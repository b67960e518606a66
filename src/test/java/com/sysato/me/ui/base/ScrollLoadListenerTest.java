/*
 * Drives ScrollLoadListener by hand on a bare ListView, calling its scroll callbacks directly
 * instead of scrolling. Each row registers a callback for its position. While the list is idle the
 * listener calls onItemVisible at once; during a fling it holds the rows back. When the list goes
 * idle again, it calls only the held rows whose positions fall in the last onScroll window,
 * allowing for the header rows. Its dataSetObserver drops the held rows when the data changes.
 */
package com.sysato.me.ui.base;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * List rows load their images at once while the list rests, and during a fling only once it
 * stops, and then only the rows on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrollLoadListenerTest {

	/**
	 * Counts how often the listener asked this row to load.
	 */
	private static class Row implements ScrollLoadListener.ScrollItemCallback {
		int loads;

		@Override
		public void onItemVisible() {
			loads++;
		}
	}

	@Test
	public void rowsBoundInAFlingLoadWhenItStopsIfOnScreen() {
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		// One header, so list position p is row p - 1; this shifts the visible window used below.
		list.addHeaderView(new View(RuntimeEnvironment.getApplication()));
		ScrollLoadListener listener = new ScrollLoadListener();

		Row resting = new Row();
		listener.registerItemCallback(0, resting);
		// No scroll state has been reported yet, which counts as resting, so the row loads as soon
		// as it registers.
		assertEquals(1, resting.loads);

		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		Row first = new Row();
		Row second = new Row();
		Row below = new Row();
		listener.registerItemCallback(0, first);
		listener.registerItemCallback(1, second);
		listener.registerItemCallback(5, below);
		// Nothing loads during the fling, not even row 0.
		assertEquals(0, first.loads + second.loads + below.loads);

		// list positions 1 and 2 are on screen: rows 0 and 1 after the header
		listener.onScroll(list, 1, 2, 7);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, first.loads);
		assertEquals(1, second.loads);
		assertEquals(0, below.loads);
		// The row that loaded while resting is not asked again when the fling stops.
		assertEquals(1, resting.loads);

		// after the data changes the old rows are forgotten
		listener.dataSetObserver.onChanged();
		// The held rows were forgotten, so going idle again loads nothing more.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, first.loads);
	}
}
