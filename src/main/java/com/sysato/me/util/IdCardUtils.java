/*
 * Checks an 18-character resident ID number. It requires 17 digits, a month of 1 to 12 and a day
 * of 1 to 31 in the birth date, and a final check character equal to CHECK_CODES indexed by the
 * weighted digit sum modulo 11.
 */
package com.sysato.me.util;

import android.text.TextUtils;

/**
 * 居民身份证号码校验（18 位，GB 11643）：前 17 位数字，出生日期合法，末位校验码正确（可为 X）。
 */
public class IdCardUtils {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final char[] CHECK_CODES = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };

	public static boolean isValid(String idNumber) {
		if (TextUtils.isEmpty(idNumber) || idNumber.length() != 18) {
			return false;
		}

		// Upper-casing lets a lowercase 'x' check character match 'X'.
		String number = idNumber.toUpperCase();
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			char c = number.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			// Each of the first 17 digits is multiplied by its position weight. For example, if
			// the total modulo 11 is 2, the last character must be 'X'.
			sum += (c - '0') * WEIGHTS[i];
		}

		// parseInt cannot fail here because positions 10 to 13 were already checked to be digits.
		// These positions hold the month and day of the birth date.
		int month = Integer.parseInt(number.substring(10, 12));
		int day = Integer.parseInt(number.substring(12, 14));
		if (month < 1 || month > 12 || day < 1 || day > 31) {
			return false;
		}

		return CHECK_CODES[sum % 11] == number.charAt(17);
	}
}
