/*
 * Pairs a user with a sort key from its display name; a key starting with a digit or a lowercase
 * letter, such as "9a", becomes "#9a".
 */
package com.sysato.me.model.vo;

import com.sysato.me.pinyin.InitialLetter;

public class SortUserInfo {
	public UserInfo userInfo;
	public String sortKey;
	
	public SortUserInfo( UserInfo userInfo ) {
		this.userInfo = userInfo;
		this.sortKey = InitialLetter.getInitialLetter(this.userInfo.getDisplayName());
		char keyChar = this.sortKey.toCharArray()[0];
		if (!(keyChar >= 'A' && keyChar <= 'Z')) {
			this.sortKey = "#" + this.sortKey;
		}
	}
}
