/*
 * Checks that UrlUtils.parseQuery turns the query of a custom-scheme link into a map of decoded
 * values, including keys without values and links without any query.
 */
package com.sysato.me.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * SchemeActivity reads a shared link's id, check-in id and code from its query through parseQuery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UrlUtilsTest {

	@Test
	public void sharedLinkQueryIsSplitAndDecoded() throws Exception {
		Map<String, String> checkin = UrlUtils.parseQuery("intracircle://get/publish/detail?id=12&cid=3&code=a%2Bb%20c");
		assertEquals("12", checkin.get("id"));
		assertEquals("3", checkin.get("cid"));
		// %2B decodes to a plus and %20 to a space, so the plus stays literal rather than turning
		// into a space.
		assertEquals("a+b c", checkin.get("code"));

		Map<String, String> group = UrlUtils.parseQuery("intracircle://get/group/detail?id=7&flag");
		assertEquals("7", group.get("id"));
		// A key without = maps to an empty string, not to null.
		assertEquals("", group.get("flag"));

		// With no ? at all the map is empty.
		assertTrue(UrlUtils.parseQuery("intracircle://get/publish/detail").isEmpty());
	}
}
