/*
 * Client-side cache of activity check-ins for paged display, with nextPage holding the cursor for
 * the next fetch. Server pages are appended and new items can be put in front; both skip ids
 * already cached. Readers take slices after a given id or look one up by id. Every method except
 * the nextPage accessors and isEmpty synchronizes on the list itself.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class ActivityCheckInList {

    private String nextPage = null;
    private List<WZActivityCheckIn> checkInlist = new ArrayList<WZActivityCheckIn>();

    public void reset() {
        synchronized (checkInlist) {
            checkInlist.clear();
        }

        nextPage = null;
    }

    public String getNextPage() {
        return nextPage;
    }

    public void setNextPage(String next) {
        nextPage = next;
    }

    public boolean isEmpty() {
        return checkInlist.isEmpty();
    }

    /**
     * Returns up to count check-ins after afterId, or from the start when afterId is null. Returns
     * null when the cache is empty, when afterId is not cached, or when the id is the last entry.
     * Example: with ids [3, 4, 8], afterId 3 and count 1, the start is 1 and the end is 2, giving
     * [4].
     */
    public List<WZActivityCheckIn> getChechIns(Long afterId, int count) {
        if (checkInlist.isEmpty()) {
            return null;
        }

        List<WZActivityCheckIn> retList = new ArrayList<WZActivityCheckIn>();
        synchronized (checkInlist) {
            int retIndex = 0;
            if (afterId != null) {
                retIndex = indexAfterCheckIn(afterId);
                if (retIndex < 0) {
                    return null;
                }
            }

            if (retIndex == checkInlist.size()) {
                return null;
            }

            // Clamped to the list size; a zero or negative count leaves the loop empty and returns
            // an empty list.
            int maxRetIndex = retIndex + count;
            if (maxRetIndex > checkInlist.size()) {
                maxRetIndex = checkInlist.size();
            }

            for (; retIndex < maxRetIndex; retIndex++) {
                retList.add(checkInlist.get(retIndex));
            }
        }

        return retList;
    }

    /**
     * Linear scan by id that returns the first match, or null when the id is not cached.
     */
    public WZActivityCheckIn getCheckIn(long checkInId) {
        synchronized (checkInlist) {
            for (WZActivityCheckIn checkIn : checkInlist) {
                if (checkIn.getId() == checkInId) {
                    return checkIn;
                }
            }

            return null;
        }
    }

    /**
     * A null check-in is ignored. Otherwise it is inserted at index 0 only when its id is not
     * already cached, so the same entry never appears twice.
     */
    public void addFront(WZActivityCheckIn checkIn) {
        if (checkIn == null) {
            return;
        }

        synchronized (checkInlist) {
            int index = indexAfterCheckIn(checkIn.getId());
            if (index < 0) {
                this.checkInlist.add(0, checkIn);
            }
        }
    }

    public void appendCheckIns(List<WZActivityCheckIn> checkIns) {
        if (checkIns == null || checkIns.isEmpty()) {
            return;
        }

        synchronized (checkInlist) {
            // Each check-in is added before the next one is checked, so duplicates inside one
            // batch are skipped as well as ones already cached.
            for (WZActivityCheckIn checkIn : checkIns) {
                int index = indexAfterCheckIn(checkIn.getId());
                if (index >= 0) {
                    continue;
                }

                this.checkInlist.add(checkIn);
            }
        }
    }

    /**
     * True only when the id is cached and at least one check-in comes after it.
     */
    public boolean hasCheckInAfter(long checkInId) {
        synchronized (checkInlist) {
            int index = indexAfterCheckIn(checkInId);
            if (index >= 0 && index < checkInlist.size()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the 1-based position of the match, which is also the 0-based index just after it, or
     * -1 when absent. Every caller here already holds the list lock.
     */
    private int indexAfterCheckIn(long checkInId) {
        int index = 0;
        for (WZActivityCheckIn checkIn : checkInlist) {
            index++;
            if (checkIn.getId() == checkInId) {
                return index;
            }
        }

        return -1;
    }
}
