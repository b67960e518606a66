/*
 * Base for per-activity member collections: keeps the activity id given at construction plus a
 * settable name and mode, and leaves how members are stored, added, removed and listed to
 * subclasses.
 */
package com.sysato.me.publish.task;

import com.sysato.me.model.vo.ActivityMemberInfo;

import java.util.List;

public abstract class ActivityMemberStore {

	protected long activityId;
	private String name;
	private int mode;
	
	public ActivityMemberStore(long activityId) {
		this.activityId = activityId;
	}
	
	public long getActivityId() {
		return this.activityId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {		
		return this.name;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return this.mode;
	}
	
	public abstract void clearMembers();
	
	public abstract void removeMember(long memberId);
	
	public abstract void addMembers(List<ActivityMemberInfo> members);
	
	public abstract List<ActivityMemberInfo> getMembers();
	
}
