/*
 * Adds a total count and a Page to BaseResponse; the list responses in this package extend it.
 */
package com.sysato.me.model.response.base;

import com.sysato.me.model.response.Page;

public class BaseListResponse extends BaseResponse {
    
    /**
     * Boxed so that a value missing from the server stays null; getCount turns that null into a
     * number.
     */
    public Integer count;
    public Page page;
    
    public void setCount(Integer count) {
        this.count = count;
    }

    /** 0 when the server sends no count. */
    public int getCount() {
        return count == null ? 0 : count;
    }
    
    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

}
