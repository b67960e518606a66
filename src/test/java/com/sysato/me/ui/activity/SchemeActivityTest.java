/*
 * Feeds SchemeActivity view intents built from shared links and reads the intent it starts. open()
 * drives only create(), checks that the screen finishes and that LoginActivity comes next, and
 * hands that intent back for the extra checks. One test covers the publish, check-in, group and
 * malformed links in turn.
 */
package com.sysato.me.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sysato.me.model.vo.CheckinOutOfApp;
import com.sysato.me.ui.activity.account.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A shared link opens the login screen with the extras it hands on to the home screen: a publish
 * id, a check-in (activity, check-in id, code) or a group id; SchemeActivity itself closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {

	private static Intent open(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		ActivityController<SchemeActivity> controller = Robolectric.buildActivity(SchemeActivity.class, view).create();
		SchemeActivity activity = controller.get();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void eachLinkKindBecomesTheLoginExtras() {
		// A publish link with only id gives share_publish_id "12" and no check-in extra.
		Intent publish = open("intracircle://get/publish/detail?id=12");
		assertEquals("12", publish.getStringExtra("share_publish_id"));
		assertNull(publish.getSerializableExtra("share_checkin_info"));

		// Adding cid and code turns the same link into a check-in: id 12 becomes activityId 12L,
		// cid 3 becomes checkinId 3L and code becomes checkinCode "ab", and the publish id extra
		// is then absent.
		Intent checkin = open("intracircle://get/publish/detail?id=12&cid=3&code=ab");
		CheckinOutOfApp info = (CheckinOutOfApp) checkin.getSerializableExtra("share_checkin_info");
		assertEquals(12L, info.activityId);
		assertEquals(3L, info.checkinId);
		assertEquals("ab", info.checkinCode);
		assertNull(checkin.getStringExtra("share_publish_id"));

		Intent group = open("intracircle://get/group/detail?id=7");
		assertEquals("7", group.getStringExtra("share_group_id"));

		// With a non-numeric id and cid, no CheckinOutOfApp is handed on; the other extras are not
		// checked here.
		Intent other = open("intracircle://get/publish/detail?id=x&cid=y&code=z");
		assertNull(other.getSerializableExtra("share_checkin_info"));
	}
}
