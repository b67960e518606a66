/*
 * Wraps one page of LikeObject items and exposes the inherited count and page, so callers need not
 * cast to the base.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of LikeObject items ("data"), with the total count and the next page.
 */
public class LikeObjectListResponse extends BaseListResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<LikeObject> data;

    public ArrayList<LikeObject> getData() {
        return data;
    }

    /**
     * count is inherited and boxed. A missing count becomes 0 here instead of null.
     */
    public int getCount() {
        return count == null ? 0 : count;
    }

    /**
     * Returns the inherited page, which is null when absent; its next is null on the last page.
     */
    public Page getPage() {
        return page;
    }
}
