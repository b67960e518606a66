/*
 * Keeps a cached list of activity reminders that grows page by page, with a next-page token. New
 * pages are added through appendReminds, which skips ids that are already cached. getReminds
 * returns a window that starts after a given reminder id, and hasRemindAfter tells whether any
 * reminder follows one. List access locks on the list itself.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class ActivityRemindList {

	private List<ActivityRemind> reminds;
	private String               nextPage;

	public ActivityRemindList() {
		reminds = new ArrayList<ActivityRemind>();
	}

	public void reset() {
		synchronized (reminds) {
			reminds.clear();
		}
		nextPage = null;
	}

	public String getNextPage() {
		return nextPage;
	}

	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}

	public boolean isEmpty() {
		return reminds.isEmpty();
	}

	/**
	 * Returns null if the cache is empty, if oldRemindId is not cached, or if it is the last
	 * entry; otherwise it returns up to count entries that follow it.
	 */
	public List<ActivityRemind> getReminds(Long oldRemindId, int count) {

		if (this.reminds.isEmpty()) {
			return null;
		}

		// This local list shadows the field, which is why the cached list is always reached
		// through this.reminds.
		List<ActivityRemind> reminds = new ArrayList<ActivityRemind>();

		synchronized (this.reminds) {

			int firstPos = 0;

			if (oldRemindId != null) {
				firstPos = indexAfterRemind(oldRemindId);
				if (firstPos < 0) {
					return null;
				}
			}

			if (firstPos == this.reminds.size()) {
				return null;
			}

			int lastPos = firstPos + count;

			if (lastPos > this.reminds.size()) {
				lastPos = this.reminds.size();
			}

			for (int i = firstPos; i < lastPos; i++) {
				reminds.add(this.reminds.get(i));
			}
		}

		return reminds;
	}

	public void appendReminds(List<ActivityRemind> reminds) {

		if (reminds == null || reminds.isEmpty()) {
			return;
		}

		synchronized (this.reminds) {
			for (ActivityRemind remind: reminds) {

				// Skips reminders whose id is already cached, so overlapping pages do not add
				// duplicates.
				int pos = indexAfterRemind(remind.getId());
				if (pos >= 0) {
					continue;
				}

				this.reminds.add(remind);
			}
		}
	}

	public boolean hasRemindAfter(long remindId) {

		synchronized (this.reminds) {

			int pos = indexAfterRemind(remindId);
			return (pos >= 0 && pos < this.reminds.size());
		}
	}

	// Returns the position just after the remind with the given id, or -1 if absent.
	private int indexAfterRemind(long remindId) {

		int index = 0;
		for (ActivityRemind remind: reminds) {
			// Each cached reminder needs a non-null id, because longValue() unboxes it.
			if (remind.getId().longValue() == remindId) {
				return index + 1;
			}
			index += 1;
		}

		return -1;
	}
}
