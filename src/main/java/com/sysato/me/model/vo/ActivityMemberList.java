/*
 * Keeps a cached list of activity members that grows page by page, along with a total and a
 * next-page token that callers set. appendMembers adds only members whose id is not already cached
 * and keeps their arrival order. getMemebers returns a window that starts just after a given
 * member id, and hasMemberAfter reports whether any cached member follows one. Reads and changes
 * of the list lock on the list itself; total and nextPage are plain fields set outside that lock.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class ActivityMemberList {

	private List<ActivityMemberInfo> memberList;
	private int						 total;
	private String                   nextPage;

	public ActivityMemberList() {
		memberList = new ArrayList<ActivityMemberInfo>();
	}

	public void reset() {
		synchronized (memberList) {
			memberList.clear();
		}
		total      = 0;
		nextPage   = null;
	}

	public int getCount() {
		return memberList.size();
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public String getNextPage() {
		return nextPage;
	}

	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}

	public boolean isEmpty() {
		return memberList.isEmpty();
	}

	/**
	 * Returns null in three cases: the cache is empty, afterId is not cached, or afterId is the
	 * last entry. Otherwise it returns up to count entries. Example: with 5 members and afterId at
	 * index 1, firstPos is 2 and count 10 gives lastPos 12, which is clamped to 5, so indices 2 to
	 * 4 come back.
	 */
	public List<ActivityMemberInfo> getMemebers(Long afterId, int count) {

		if (memberList.isEmpty()) {
			return null;
		}

		List<ActivityMemberInfo> members = new ArrayList<ActivityMemberInfo>();

		synchronized (memberList) {

			int firstPos = 0;

			if (afterId != null) {
				firstPos = indexAfterMember(afterId);
				if (firstPos < 0) {
					return null;
				}
			}

			if (firstPos == memberList.size()) {
				return null;
			}

			int lastPos = firstPos + count;

			if (lastPos > memberList.size()) {
				lastPos = memberList.size();
			}

			for (int i = firstPos; i < lastPos; i++) {
				members.add(memberList.get(i));
			}
		}

		return members;
	}

	/**
	 * Matches on the user id from userInfo rather than on getId(), which the other lookups in this
	 * class use.
	 */
	public ActivityMemberInfo getMemberInfo(long memberId) {

		synchronized (memberList) {

			for (ActivityMemberInfo member: memberList) {
				if (member.userInfo.getUserId() == memberId) {
					return member;
				}
			}

			return null;
		}
	}

	public void appendMembers(List<ActivityMemberInfo> members) {

		if (members == null || members.isEmpty()) {
			return;
		}

		synchronized (memberList) {
			for (ActivityMemberInfo member: members) {

				// A non-negative index means this id is already cached, so members repeated across
				// overlapping pages are skipped.
				int pos = indexAfterMember(member.getId());
				if (pos >= 0) {
					continue;
				}

				memberList.add(member);
			}
		}
	}

	public boolean hasMemberAfter(long memberId) {

		synchronized (memberList) {

			int pos = indexAfterMember(memberId);
			// A position equal to the size means the member is the last entry, so nothing follows
			// it.
			return (pos >= 0 && pos < memberList.size());
		}
	}

	// Returns the position just after the member with the given id, or -1 if absent.
	private int indexAfterMember(long memberId) {

		int index = 0;
		for (ActivityMemberInfo member: memberList) {
			if (member.getId() == memberId) {
				return index + 1;
			}
			index += 1;
		}

		return -1;
	}
}
