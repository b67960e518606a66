/*
 * Stores one activity's members in an insertion-ordered map keyed by member id, so each id appears
 * at most once and members come back in the order first added.
 */
package com.sysato.me.publish.task;

import com.sysato.me.model.vo.ActivityMemberInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityMemberMap extends ActivityMemberStore {

	private Map<Long, ActivityMemberInfo> members = new LinkedHashMap<Long, ActivityMemberInfo>();
	
	public ActivityMemberMap(long activityId) {
		super(activityId);
	}

	/**
	 * Returns clones and skips null values, so callers can change the list and its items without
	 * touching stored members; an empty store gives an empty list.
	 */
	@Override
	public List<ActivityMemberInfo> getMembers() {
		ArrayList<ActivityMemberInfo> fetched = new ArrayList<ActivityMemberInfo>();
		if (!this.members.isEmpty()) {
			for (Map.Entry<Long, ActivityMemberInfo> entry : this.members.entrySet()) {
				if (entry.getValue() != null) {
					fetched.add(entry.getValue().clone());
				}				
			}
		}
		return fetched;
	}

	@Override
	public void clearMembers() {
		this.members.clear();
	}

	@Override
	public void removeMember(long memberId) {
		this.members.remove(memberId);
	}

	/**
	 * The first record for an id wins, and later duplicates are ignored.
	 */
	@Override
	public void addMembers(List<ActivityMemberInfo> members) {
		for (ActivityMemberInfo user : members) {
			if (!this.members.containsKey(user.getId())) {
				this.members.put(user.getId(), user);
			}
		}
	}
}
