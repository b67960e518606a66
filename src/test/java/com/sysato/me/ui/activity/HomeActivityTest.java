/*
 * Checks HomeActivity's start against the sign-in state kept in AccountManager. With nobody signed
 * in, creating it must start LoginActivity and finish. With a user signed in through
 * Accounts.signIn, setting it up and then recreating it must leave exactly one ProfileFragment in
 * its fragment manager. The second test clears the shared tab fragments first and signs out again
 * itself.
 */
package com.sysato.me.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import cn.intracircle.cnt.BackendStandIn;

import com.sysato.me.account.AccountManager;
import com.sysato.me.ui.activity.account.Accounts;
import com.sysato.me.ui.activity.account.LoginActivity;
import com.sysato.me.ui.fragment.DiscoverFragment;
import com.sysato.me.ui.fragment.ProfileFragment;
import com.sysato.me.ui.fragment.WooCenterFragment;
import com.sysato.me.ui.fragment.WooChatFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/**
 * Job H1's guard: the home screen with nobody signed in sends to the login screen and closes.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeActivityTest {

	@Test
	public void withoutASignedInUserHomeOpensLogin() {
		// Only create() is driven, so the hand-over to LoginActivity must already happen while the
		// screen is being created.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();

		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void recreatedHomeShowsOneProfile() throws Exception {
		BackendStandIn.ensureStarted();
		Accounts.signIn(Accounts.newPhone());
		// the tab fragments are shared instances until a home screen is destroyed; an earlier test's home never was
		WooChatFragment.clearInstance();
		DiscoverFragment.clearInstance();
		WooCenterFragment.clearInstance();
		// recreate() tears the set-up screen down and builds it again from its saved state, so the
		// count below covers the fragments restored from that state as well as any the new screen
		// adds.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().recreate().get();
		int profiles = 0;
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			profiles += fragment instanceof ProfileFragment ? 1 : 0;
		}
		// The session is cleared and BackendStandIn settled before the assert, so a failing count
		// still leaves nobody signed in for later tests; this class has no @After.
		AccountManager.getInstance().clearSessionData();
		BackendStandIn.settle();
		assertEquals(1, profiles);
	}
}
