/*
 * Launches WelcomeActivity as a launcher would, then waits until it hands over to LoginActivity
 * and finishes. The wait moves the main looper's clock as well as real time, because the splash
 * only ends after delayed work runs.
 */
package com.sysato.me.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sysato.me.ui.activity.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job S1: the app starts as the launcher starts it; the splash asks the ad service (its ad, or none when
 * the service is not reached, ends after a while), then the database is migrated and the login screen opens
 * in place of the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void startGoesFromTheSplashToLogin() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		Intent next = null;
		// At most 500 rounds of 20 ms sleep and 100 ms of looper time, which gives about 10 s real
		// and 50 s on the looper's clock, enough for a splash countdown.
		for (int i = 0; i < 500 && next == null; i++) {
			Thread.sleep(20);
			// the clock runs on: a splash ad shown ends with its countdown
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			// Only activities started by this welcome screen are seen here.
			next = shadowOf(welcome).getNextStartedActivity();
		}

		assertNotNull("login not opened", next);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
