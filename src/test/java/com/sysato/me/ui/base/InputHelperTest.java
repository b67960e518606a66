/*
 * Checks InputHelper's amount filter and text watchers on plain EditTexts, with no activity.
 * setDecimalFilter limits the digits that can be entered, while addDecimalWatcher and
 * addIntegerWatcher rewrite the text after each change, so every setText is checked against what
 * the field ends up holding.
 */
package com.sysato.me.ui.base;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Amounts typed on the wallet and red-packet keyboards: at most 7 integer digits and 2 decimals,
 * a leading "." becomes "0." and a leading zero before digits goes; counts drop a leading zero.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InputHelperTest {

	@Test
	public void amountAndCountInputRules() {
		EditText amount = new EditText(RuntimeEnvironment.getApplication());
		// 2 decimals and 7 integer digits, so 1234567.89 is the longest value allowed.
		InputHelper.setDecimalFilter(amount, 2, 7);
		InputHelper.addDecimalWatcher(amount);

		amount.setText("1234567.89");
		assertEquals("1234567.89", amount.getText().toString());
		// A third decimal is refused and the text stays as it was.
		amount.append("1");
		assertEquals("1234567.89", amount.getText().toString());

		amount.setText("12345678");
		// Eight integer digits are refused as a whole, not cut back to seven, so the field ends up
		// empty.
		assertEquals("", amount.getText().toString());

		amount.setText(".5");
		assertEquals("0.5", amount.getText().toString());
		amount.setText("05");
		assertEquals("5", amount.getText().toString());

		EditText count = new EditText(RuntimeEnvironment.getApplication());
		InputHelper.addIntegerWatcher(count);
		count.setText("010");
		assertEquals("10", count.getText().toString());
	}
}
