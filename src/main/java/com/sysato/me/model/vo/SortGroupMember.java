/*
 * Pairs a group member with a sort key from its display name's initial letter; a key not starting
 * with A to Z gets a leading '#'.
 */
package com.sysato.me.model.vo;

import com.sysato.me.pinyin.InitialLetter;

public class SortGroupMember {
	public GroupMemberInfo groupMember;
	public String sortKey;
	
	public SortGroupMember( GroupMemberInfo group ) {
		this.groupMember = group;
		this.sortKey = InitialLetter.getInitialLetter(this.groupMember.getDisplayName());
		char keyChar = this.sortKey.toCharArray()[0];
		if (!(keyChar >= 'A' && keyChar <= 'Z')) {
			this.sortKey = "#" + this.sortKey;
		}
	}
}
