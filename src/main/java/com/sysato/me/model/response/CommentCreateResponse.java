/*
 * Carries the single created Comment in data, on top of the shared response fields.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * The comment as the server created it ("data").
 */
public class CommentCreateResponse extends BaseResponse {

    private Comment data;

    public Comment getData() {
        return data;
    }
}
