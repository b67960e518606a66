package com.sysato.me.ui.view;

import android.text.TextUtils;
import android.widget.EditText;

import com.sysato.me.util.UrlUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * edittext的辅助类
 *
 */
public class EditTextHelper {

	/**
	 * 判断输入框的比特数和文字是否需要截取
	 *
	 * @param edittext  输入框
	 * @param input     输入的字符串
	 * @param maxLength 限制字符串的最大长度（这里是比特数）
	 * @return 当前输入的字符串的比特数
	 */
	public static int limitBytes(EditText edittext, String input, int maxLength) {
		// Tracks whether the text was cut, so the field is only rewritten when needed.
		boolean changed = false;

		// 先把字节数控制住，后面拆字节运算很浪费
		if (input.length() > maxLength) {
			// Every char takes at least one byte, so more chars than maxLength can never fit.
			input = input.substring(0, maxLength);
			changed = true;
		}

		// 拿到转成字节后的字符串长度
		int length;
		while ((length = UrlUtils.getUtf8Length(input)) > maxLength) {
			// Drops one char at a time until the measured length fits. For example, with maxLength
			// 4 and "ab中" at 1 + 1 + 3 UTF-8 bytes = 5, this leaves "ab" at 2.
			input = input.substring(0, input.length() - 1);

			// 重新计算一下
			length = UrlUtils.getUtf8Length(input);

			changed = true;
		}

		// 如果有改变
		if (changed) {

			// 设置控件
			edittext.setText(input);

			// 光标移到最后
			edittext.setSelection(input.length());
		}

		// The length of the text as finally kept.
		return length;
	}

	/**
	 * 替换非ascii字符
	 *
	 * @param edittext 编辑框
	 */
	public static void stripNonAscii(EditText edittext, String input) {
		// 取出非ascii字符，中文的范围是\u4e00到\u9fa5
		Pattern pattern = Pattern.compile("[^ -~]");
		// The class matches every char outside space through tilde, so only printable ASCII is
		// kept.
		Matcher matcher = pattern.matcher(input);

		// 如果不相同
		if (!TextUtils.equals(input, matcher.replaceAll(""))) {

			// 更新到输入框
			edittext.setText(matcher.replaceAll(""));

			// 光标移到最后
			edittext.setSelection(edittext.getText().toString().length());
		}
	}
}
