package com.sysato.me.pinyin;

import android.text.TextUtils;

import com.sysato.me.util.PinyinUtils;

import java.util.Locale;

/**
 * Null or empty names become "#"; others become the first letter of the name's pinyin.
 */
public class InitialLetter {	
	
	public static String getInitialLetter(String name) {
		if (!TextUtils.isEmpty(name)) {
			// A fixed English locale keeps uppercasing the same whatever the device locale.
			String pinyin = PinyinUtils.toPinyin(name);
			return pinyin.substring(0, Math.min(1, pinyin.length())).toUpperCase(Locale.ENGLISH);
		} else {
			return "#";
		}
	}
}
