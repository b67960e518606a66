/*
 * Holds only the share link; share_url is null when the server omits it.
 */
package com.sysato.me.model.response;

/**
 * The share link of an object, as the "data" of a share-url answer.
 */
public class Share {

    private String share_url;

    public String getShare_url() {
        return share_url;
    }
}
