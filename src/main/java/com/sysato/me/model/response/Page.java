package com.sysato.me.model.response;

/**
 * Paging of a list answer: the URL of the next page, null on the last one.
 */
public class Page {

    private String next;

    public String getNext() {
        return next;
    }
}
