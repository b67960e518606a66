/*
 * Static helpers that configure an EditText: they suppress the system keyboard, cap the length,
 * toggle password masking, limit decimal amounts with a filter, and trim leading zeros with
 * watchers. setMaxLength and setDecimalFilter each replace the whole filter array, so whichever
 * runs last is the only filter left.
 */
package com.sysato.me.ui.base;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * 输入框辅助：用自带数字键盘输入的金额、个数和支付密码。
 */
public class InputHelper {

	/**
	 * 不弹出系统软键盘，光标仍然显示，内容由界面自己的键盘写入。
	 */
	public static void disableSoftInput(EditText editText, Activity activity) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editText.setShowSoftInputOnFocus(false);
	}

	public static void setMaxLength(EditText editText, int maxLength) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public static void setPasswordMask(EditText editText, boolean masked) {
		editText.setTransformationMethod(masked ? PasswordTransformationMethod.getInstance() : null);
	}

	/**
	 * 金额最多 decimalDigits 位小数、integerDigits 位整数，例如 (2, 7) 最大 9999999.99。
	 */
	public static void setDecimalFilter(EditText editText, final int decimalDigits, final int integerDigits) {
		editText.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Builds the text as it would read after the edit, so the same check covers
				// typing, pasting and deleting.
				String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
						+ dest.subSequence(dend, dest.length()).toString();
				int dot = result.indexOf('.');
				if (dot >= 0) {
					// A second dot, too many decimals or too many digits before the dot rejects
					// the edit. With (2, 7), adding "5" to "12.34" gives "12.345", which has three
					// decimals, so the edit is dropped. Returning null keeps the edit as typed.
					if (result.indexOf('.', dot + 1) >= 0 || result.length() - dot - 1 > decimalDigits
							|| dot > integerDigits) {
						return "";
					}
				} else if (result.length() > integerDigits) {
					return "";
				}
				return null;
			}
		} });
	}

	/**
	 * 金额格式整理：开头的 "." 补成 "0."，整数部分去掉多余的前导 0。
	 */
	public static void addDecimalWatcher(final EditText editText) {
		editText.addTextChangedListener(new SimpleWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				if (text.startsWith(".")) {
					// Editing s inside afterTextChanged fires this watcher again. "007" therefore
					// loses one zero per pass until it reads "7", and ".5" becomes "0.5", after
					// which the next pass changes nothing.
					s.insert(0, "0");
				} else if (text.length() > 1 && text.startsWith("0") && text.charAt(1) != '.') {
					s.delete(0, 1);
				}
			}
		});
	}

	/**
	 * 个数去掉前导 0，例如 "05" 变为 "5"。
	 */
	public static void addIntegerWatcher(final EditText editText) {
		editText.addTextChangedListener(new SimpleWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Because the watcher fires again after each deletion, every leading zero is
				// stripped: "005" ends as "5" and a lone "0" ends empty.
				if (s.length() > 0 && s.charAt(0) == '0') {
					s.delete(0, 1);
				}
			}
		});
	}

	private abstract static class SimpleWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
