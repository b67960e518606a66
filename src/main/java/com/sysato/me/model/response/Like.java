/*
 * Holds one liker and the time string of the like. Both are read-only and null when the server
 * omits them.
 */
package com.sysato.me.model.response;

/**
 * One like: who liked and when (ISO time).
 */
public class Like {

    private UserProfile author;
    private String create_time;

    public UserProfile getAuthor() {
        return author;
    }

    public String getCreate_time() {
        return create_time;
    }
}
