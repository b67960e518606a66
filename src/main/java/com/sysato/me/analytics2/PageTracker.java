/*
 * Reports the start and end of one page to the shared Analytics instance under a name fixed at
 * construction. A null name throws, and start and end always use that same name.
 */
package com.sysato.me.analytics2;

public class PageTracker {

    private Analytics analytics;
    private String pageName;

    public PageTracker(String pageName) {
        if (pageName == null) {
            throw new RuntimeException("pageName should not null.");
        }
        this.pageName = pageName;
        this.analytics = Analytics.getInstance();
    }

    public void start() {
        this.analytics.startPage(this.pageName);
    }

    public void end() {
        this.analytics.endPage(this.pageName);
    }

}
