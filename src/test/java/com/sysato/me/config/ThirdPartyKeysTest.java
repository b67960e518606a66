/*
 * Builds ThirdPartyKeys on the Robolectric application and checks that each of its six getters
 * returns null.
 */
package com.sysato.me.config;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The third-party key data stays empty, so no key is ever decoded: every getter gives null.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThirdPartyKeysTest {

	@Test
	public void everyKeyIsNullWithTheEmptyKeyResource() {
		ThirdPartyKeys keys = new ThirdPartyKeys(RuntimeEnvironment.getApplication());

		// Every getter is checked here, so a new key getter needs its own line to be covered.
		assertNull(keys.getAdTrackingAppId());
		assertNull(keys.getQqAppId());
		assertNull(keys.getQqAppKey());
		assertNull(keys.getUmengAppKey());
		assertNull(keys.getWeChatAppId());
		assertNull(keys.getWeChatAppSecret());
	}
}
