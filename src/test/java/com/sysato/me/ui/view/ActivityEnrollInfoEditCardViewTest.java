/*
 * Sets a single sign-up field on ActivityEnrollInfoEditCardView inside a live activity, types into
 * it while it keeps the focus, and reads the card's state straight away. The card is attached to
 * the activity's window so that requestFocus can succeed.
 */
package com.sysato.me.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.ActivityEnrollInfoItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The sign-up form's card: what is typed into a field counts at once, also while the field still
 * has the focus when 提交 is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityEnrollInfoEditCardViewTest {

	@Test
	public void textTypedInTheFocusedFieldIsFilledIn() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ActivityEnrollInfoEditCardView card = new ActivityEnrollInfoEditCardView(activity);
		activity.setContentView(card);
		List<ActivityEnrollInfoItem> items = new ArrayList<ActivityEnrollInfoItem>();
		items.add(new ActivityEnrollInfoItem("学校"));
		// A single item, so the card holds one input, found below by its id.
		card.setItems(items, null);

		EditText input = (EditText) card.findViewById(R.id.bet_enroll_info_input);
		assertTrue(input.requestFocus());
		// The spaces around the text are typed on purpose; the value read back must be trimmed.
		input.setText(" 一中 ");
		assertTrue(input.hasFocus());
		// Checked while the field still has the focus, so the card must take the text as it
		// changes rather than when the focus is lost.
		assertTrue(card.isAllFilled());
		assertEquals("一中", card.getEnrollInfos().enrollInfos.get("学校").getValue());
	}
}
