/*
 * A paged in-memory list of VoteUser entries. Callers append fetched pages with appendMembers,
 * which drops duplicates, and read slices by cursor with getVoteUsers. The total and next-page
 * token are stored alongside the list, and reset clears all three. Reads and writes of the list
 * synchronize on the list object itself.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class VoteMemberList {
	private List<VoteUser> voteMemberList = new ArrayList<VoteUser>();
	private int total;
	private String nextPage;

	public void reset() {
		synchronized (voteMemberList) {
			this.voteMemberList.clear();
		}

		this.total = 0;
		this.nextPage = null;
	}

	public int getCount() {
		return voteMemberList.size();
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
		return voteMemberList.isEmpty();
	}

	/**
	 * Returns up to count members that follow afterUserId, or that start from the head when
	 * afterUserId is null. It returns null when the list is empty, when the id is absent, or when
	 * that id is the last entry. Example: with ids [5, 8, 9], an afterUserId of 8 gives index 2,
	 * and a count of 5 is clamped to toIndex 3, so the result is [9].
	 */
	public List<VoteUser> getVoteUsers(Long afterUserId, int count) {
		if (!this.voteMemberList.isEmpty()) {
			List<VoteUser> list = new ArrayList<VoteUser>();

			synchronized (voteMemberList) {
				int index = 0;

				if (null != afterUserId) {
					index = indexAfterMember(afterUserId);

					if (index < 0) {
						return null;
					}
				}

				if (index == this.voteMemberList.size()) {
					return null;
				}

				int toIndex = index + count;
				if (toIndex > this.voteMemberList.size()) {
					toIndex = this.voteMemberList.size();
				}

				for (int i = index; i < toIndex; i++) {
					list.add(this.voteMemberList.get(i));
				}
			}

			return list;
		}

		return null;
	}

	public VoteUser getMemberInfo(long userId) {
		synchronized (voteMemberList) {
			for (VoteUser voteMember : voteMemberList) {
				// Matches on the id of the nested user, while appendMembers and indexAfterMember
				// match on the VoteUser's own getId.
				if (voteMember.getUser().getUserId() == userId) {
					return voteMember;
				}
			}
		}

		return null;
	}

	public void appendMembers(List<VoteUser> memberList) {
		if (null == memberList || memberList.isEmpty()) {
			return ;
		}

		synchronized (voteMemberList) {
			for (VoteUser voteMember : memberList) {
				// A negative result means no entry has this id yet, so repeated pages do not add
				// duplicates.
				if (indexAfterMember(voteMember.getId()) < 0) {
					voteMemberList.add(voteMember);
				}
			}
		}
	}

	public boolean hasMemberAfter(long userId) {
		synchronized (voteMemberList) {
			int index = indexAfterMember(userId);
			// True only when the id exists and is not the last entry.
			return index >= 0 && index < voteMemberList.size();
		}
	}

	/**
	 * Returns the position just after the member with the given id, or -1 if absent.
	 */
	private int indexAfterMember(long userId) {
		// Counts from 1, so the result is the matched entry's position plus one. It is not
		// synchronized itself, so callers hold the list lock.
		int i = 0;

		for (VoteUser voteMember : voteMemberList) {
			i++;

			if (voteMember.getId() == userId) {
				return i;
			}
		}

		return -1;
	}
}
