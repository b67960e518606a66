/*
 * Runs VerifyCodeCountdownTask by hand instead of letting the timer fire, then drains the main
 * looper so the label and enabled state it posts are applied. Counting starts from 2 and each run
 * counts one down. The third run reaches zero, restores the label, enables the button and cancels
 * the Timer given to setTimer.
 */
package com.sysato.me.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The get-code button counts down, stays disabled, and comes back with its label at zero, when
 * the timer is stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VerifyCodeCountdownTaskTest {

	@Test
	public void countsDownThenReenablesAndStopsTheTimer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView button = new TextView(activity);
		// A daemon timer that never schedules the task; it exists only so the test can see it get
		// cancelled.
		Timer timer = new Timer(true);

		VerifyCodeCountdownTask task = new VerifyCodeCountdownTask(activity, 2);
		task.setTargetView(button);
		task.setTimer(timer);

		task.run();
		// run() posts its view changes to the main looper, so they appear only after the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2秒后重发", button.getText().toString());
		assertFalse(button.isEnabled());

		task.run();
		// Runs two and three count 1 and then 0, and at zero the button is restored.
		task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("获取验证码", button.getText().toString());
		assertTrue(button.isEnabled());

		try {
			// Scheduling on a cancelled Timer throws IllegalStateException, which is how the test
			// sees that the task stopped it.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 1000);
			throw new AssertionError("timer still running");
		} catch (IllegalStateException expected) {
			// cancelled
		}
	}
}
