/*
 * Carries one page of CommentObject items and exposes the inherited count and page fields through
 * getters.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of CommentObject items ("data"), with the total count and the next page.
 */
public class CommentObjectListResponse extends BaseListResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<CommentObject> data;

    public ArrayList<CommentObject> getData() {
        return data;
    }

    /**
     * The inherited count can be null; a missing count reads as 0, so callers always get a plain
     * int.
     */
    public int getCount() {
        return count == null ? 0 : count;
    }

    /**
     * Returns the inherited page as is, without a default, so it can be null.
     */
    public Page getPage() {
        return page;
    }
}
