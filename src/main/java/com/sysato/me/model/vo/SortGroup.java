/*
 * Pairs a group with a sort key from its name's initial letter, prefixed with '#' unless that key
 * starts with A to Z.
 */
package com.sysato.me.model.vo;

import com.sysato.me.pinyin.InitialLetter;

public class SortGroup {
	public GroupInfo group;
	public String sortKey;
	
	public SortGroup( GroupInfo group ) {
		this.group = group;
		this.sortKey = InitialLetter.getInitialLetter(this.group.getName());
		char keyChar = this.sortKey.toCharArray()[0];
		if (!(keyChar >= 'A' && keyChar <= 'Z')) {
			this.sortKey = "#" + this.sortKey;
		}
	}
}
