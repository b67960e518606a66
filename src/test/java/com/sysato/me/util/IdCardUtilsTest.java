/*
 * Checks IdCardUtils.isValid on 18-character ID numbers, with numbers that must be accepted and
 * numbers that must be rejected.
 */
package com.sysato.me.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The ID number an activity's enrolment form accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IdCardUtilsTest {

	@Test
	public void checkDigitBirthDateAndLengthDecide() {
		assertTrue(IdCardUtils.isValid("11010519491231002X"));
		// A lower-case x as the final character is accepted like X.
		assertTrue(IdCardUtils.isValid("11010519491231002x"));
		assertTrue(IdCardUtils.isValid("440524188001010014"));

		// Each rejected number differs from a valid one in a single thing: the final character, a
		// month of 13, a length of 17, or a letter among the digits.
		assertFalse(IdCardUtils.isValid("110105194912310021"));
		assertFalse(IdCardUtils.isValid("110105194913310028"));
		assertFalse(IdCardUtils.isValid("11010519491231002"));
		assertFalse(IdCardUtils.isValid("1101051949123100AX"));
	}
}
