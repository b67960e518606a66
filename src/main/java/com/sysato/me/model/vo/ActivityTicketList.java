/*
 * Keeps a cached list of tickets that grows page by page, with a total, a used count and a
 * next-page token that callers set. New tickets enter through appendTicket at the tail or addFront
 * at the head, and both skip ids already cached. getTickets returns windows that start after a
 * given ticket id. List access locks on the list.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class ActivityTicketList {

	private List<ActivityTicketInfo> ticketList;
	private int                      total;

	private int                      usedCount;
	private String                   nextPage;

	public ActivityTicketList() {
		ticketList = new ArrayList<ActivityTicketInfo>();
	}

	/**
	 * Clears only the cached tickets and the next-page token; total and usedCount keep their
	 * values.
	 */
	public void reset() {
		synchronized (ticketList) {
			ticketList.clear();
		}
		nextPage = null;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getTotal() {
		return total;
	}

	public void setUsedCount(int usedCount) {
		this.usedCount = usedCount;
	}

	public int getUsedCount() {
		return usedCount;
	}

	public String getNextPage() {
		return nextPage;
	}

	public void setNextPage(String nextPage) {
		this.nextPage = nextPage;
	}

	public int getCount() {
		return ticketList.size();
	}

	public boolean isEmpty() {
		return ticketList.isEmpty();
	}

	/**
	 * Returns null if the cache is empty, if afterId is not cached, or if it is the last entry.
	 * Otherwise it returns up to count following tickets, with the end clamped to the list size.
	 */
	public List<ActivityTicketInfo> getTickets(Long afterId, int count) {

		if (ticketList.isEmpty()) {
			return null;
		}

		List<ActivityTicketInfo> tickets = new ArrayList<ActivityTicketInfo>();

		synchronized (ticketList) {

			int firstPos = 0;

			if (afterId != null) {
				firstPos = indexAfterTicket(afterId);
				if (firstPos < 0) {
					return null;
				}
			}

			if (firstPos == ticketList.size()) {
				return null;
			}

			int lastPos = firstPos + count;

			if (lastPos > ticketList.size()) {
				lastPos = ticketList.size();
			}

			for (int i = firstPos; i < lastPos; i++) {
				tickets.add(ticketList.get(i));
			}
		}

		return tickets;
	}

	/**
	 * A linear scan by ticket id; returns null when no ticket matches.
	 */
	public ActivityTicketInfo getTicket(long ticketId) {

		synchronized (ticketList) {

			for (ActivityTicketInfo ticket: ticketList) {
				if (ticket.getId().longValue() == ticketId) {
					return ticket;
				}
			}

			return null;
		}
	}

	/**
	 * Inserts at index 0 only when the id is not cached yet, so a ticket added this way comes
	 * before every earlier entry.
	 */
	public void addFront(ActivityTicketInfo ticket) {

		if (ticket == null) {
			return;
		}

		synchronized (ticketList) {

			int pos = indexAfterTicket(ticket.getId());
			if (pos < 0) {
				ticketList.add(0, ticket);
			}
		}
	}

	public void appendTicket(List<ActivityTicketInfo> tickets) {

		if (tickets == null || tickets.isEmpty()) {
			return;
		}

		synchronized (ticketList) {
			for (ActivityTicketInfo ticket: tickets) {

				// Skips ids that are already cached, so overlapping pages add each ticket only
				// once.
				int pos = indexAfterTicket(ticket.getId());
				if (pos >= 0) {
					continue;
				}

				ticketList.add(ticket);
			}
		}
	}

	public boolean hasTicketAfter(long ticketId) {

		synchronized (ticketList) {

			int pos = indexAfterTicket(ticketId);
			// A position equal to the size means the ticket is last, so this returns false.
			return (pos >= 0 && pos < ticketList.size());
		}
	}

	// Returns the position just after the ticket with the given id, or -1 if absent.
	private int indexAfterTicket(long ticketId) {

		int index = 0;
		for (ActivityTicketInfo ticket: ticketList) {
			if (ticket.getId().longValue() == ticketId) {
				return index + 1;
			}
			index += 1;
		}

		return -1;
	}
}
