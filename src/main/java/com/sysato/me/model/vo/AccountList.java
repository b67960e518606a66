/*
 * Client-side cache of user accounts for paged display. appendAccounts adds server results and
 * drops users whose id is already held. getAccountInfos serves slices that follow a given user id,
 * and nextPage holds the cursor for the next fetch. Clearing, appending, slicing and the
 * after-check all synchronize on the list itself. reset clears both the list and the cursor.
 */
package com.sysato.me.model.vo;

import java.util.ArrayList;
import java.util.List;

public class AccountList {

    String nextPage = null;
    List<UserInfo> accountList = new ArrayList<UserInfo>();

    public void reset() {
        synchronized (accountList) {
            accountList.clear();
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
        return accountList.isEmpty();
    }

    /**
     * Returns up to count users after afterId, or from the start when afterId is null. Returns
     * null when the cache is empty, when afterId is not cached, or when nothing follows it.
     * Example: with ids [5, 7, 9], afterId 7 and count 5, the start is 2 and the end 7 is clamped
     * to 3, giving [9].
     */
    public List<UserInfo> getAccountInfos(Long afterId, int count) {
        if (accountList.isEmpty()) {
            return null;
        }

        List<UserInfo> retList = new ArrayList<UserInfo>();
        synchronized (accountList) {
            int retIndex = 0;
            if (afterId != null) {
                retIndex = indexAfterAccount(afterId);
                if (retIndex < 0) {
                    return null;
                }
            }

            if (retIndex == accountList.size()) {
                return null;
            }

            // Clamped so a large count cannot run past the end; a zero or negative count yields an
            // empty list.
            int maxRetIndex = retIndex + count;
            if (maxRetIndex > accountList.size()) {
                maxRetIndex = accountList.size();
            }

            for (; retIndex < maxRetIndex; retIndex++) {
                retList.add(accountList.get(retIndex));
            }
        }

        return retList;
    }

    public void appendAccounts(List<UserInfo> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return;
        }

        synchronized (accountList) {
            // Each user is added before the next one is checked, so repeats inside the same batch
            // are skipped too, and the first arrival's order is kept.
            for (UserInfo accoundInfo : accounts) {
                int index = indexAfterAccount(accoundInfo.getUserId());
                if (index >= 0) {
                    continue;
                }

                this.accountList.add(accoundInfo);
            }
        }
    }

    /**
     * True only when the id is cached and is not the last entry, meaning at least one account
     * follows it.
     */
    public boolean hasPublishAfter(long accountId) {
        synchronized (accountList) {
            int index = indexAfterAccount(accountId);
            if (index >= 0 && index < accountList.size()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the 1-based position of the matching user, which is also the 0-based index of the
     * entry after it, or -1 if the id is absent. Every caller here already holds the list lock.
     */
    private int indexAfterAccount(long accountId) {
        int index = 0;
        for (UserInfo accountInfo : accountList) {
            index++;
            if (accountInfo.getUserId() == accountId) {
                return index;
            }
        }

        return -1;
    }
}
