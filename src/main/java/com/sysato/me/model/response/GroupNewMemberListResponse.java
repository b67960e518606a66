/*
 * Also implements Serializable so a page can go into a Bundle. The data list and every
 * GroupNewMember in it must serialize too, or writing the Bundle throws NotSerializableException.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of applications to join groups; paging fields come from BaseListResponse. GroupManager
 * hands it on inside a Bundle.
 */
public class GroupNewMemberListResponse extends BaseListResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<GroupNewMember> data;

	public ArrayList<GroupNewMember> getData() {
		return data;
	}
}
