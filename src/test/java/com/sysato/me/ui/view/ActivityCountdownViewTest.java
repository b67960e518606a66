/*
 * Builds ActivityCountdownView with a start date relative to now and reads back its day, hour and
 * minute cards, joined as dd:hh:mm. Each call to countdown makes a new view, so one case cannot
 * leak into the next.
 */
package com.sysato.me.ui.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The home tab's "starting soon" countdown: days, hours and minutes left, minutes rounded up,
 * nothing below zero, and at most 99 days 23 hours 59 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityCountdownViewTest {

	private static String shown(View view, int containerId) {
		View container = view.findViewById(containerId);
		return ((TextView) container.findViewById(R.id.count_down_card_text)).getText().toString();
	}

	/**
	 * The date is relative to System.currentTimeMillis at the time of the call, so a few
	 * milliseconds pass before the view works out its values; the cases leave room for that.
	 */
	private static String countdown(long millisFromNow) {
		ActivityCountdownView view = new ActivityCountdownView(RuntimeEnvironment.getApplication());
		view.setStartDate(new Date(System.currentTimeMillis() + millisFromNow));
		return shown(view, R.id.activity_count_down_day_container) + ":"
				+ shown(view, R.id.activity_count_down_hour_container) + ":"
				+ shown(view, R.id.activity_count_down_min_container);
	}

	@Test
	public void daysHoursAndRoundedUpMinutesLeft() {
		long minute = 60 * 1000L;
		// 1 day, 2 hours, 30 minutes and 30 seconds: the half minute rounds up to 31.
		assertEquals("01:02:31", countdown((24 * 60 + 2 * 60 + 30) * minute + 30 * 1000L));
		assertEquals("00:00:00", countdown(-5 * minute));
		// 200 days is past the cap, so it shows as 99:23:59.
		assertEquals("99:23:59", countdown(200 * 24 * 60 * minute));
	}
}
