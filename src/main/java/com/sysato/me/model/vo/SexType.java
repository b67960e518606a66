/*
 * Maps the stored sex codes 0, 1 and 2 to enum constants and to localized display strings.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import cn.intracircle.cnt.R;

public enum SexType {
	MALE(0),
	FEMALE(1),
	SECRET(2);
	
	int value;

	/**
	 * Overloads the name-based valueOf; any code other than 0 or 1, such as 5 or -1, yields
	 * SECRET.
	 */
	public static SexType valueOf( int value ) {
		switch( value ) {
		case 0:
			return MALE;
		case 1:
			return FEMALE;
		default:
			return SECRET;
		}
	}
	
	SexType( int value ) {
		this.value = value;
	}
	
	public int value() {
		return this.value;
	}

	public String getDisplayStr(Context context) {
		int resId;
		switch (this) {
		case MALE:
			resId = R.string.sex_male;
			break;
		case FEMALE:
			resId = R.string.sex_female;
			break;
		default:
			resId = R.string.sex_secret;
			break;
		}
		return context.getString(resId);
	}
}
