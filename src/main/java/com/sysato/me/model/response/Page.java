/*
 * Holds only the next page's URL. A null next, including one from a missing key, marks the last
 * page.
 */
package com.sysato.me.model.response;

import java.io.Serializable;

/**
 * Paging of a list answer: the URL of the next page, null on the last one.
 */
public class Page implements Serializable {

    private String next;

    public String getNext() {
        return next;
    }
}
