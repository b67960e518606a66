/*
 * Paged list response whose data field holds SignUpUser entries.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class SignUpUserListResponse extends BaseListResponse {

    public List<SignUpUser> data;

    public void setData(List<SignUpUser> data) {
        this.data = data;
    }

}
