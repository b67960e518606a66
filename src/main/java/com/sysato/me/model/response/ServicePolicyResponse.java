/*
 * Holds a single string in data. No flag says whether it is a link or an HTML body, so callers
 * must tell them apart themselves.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * The data is one string: a link to the policy page or the policy's HTML body.
 */
public class ServicePolicyResponse extends BaseResponse {

    private String data;

    public String getData() {
        return data;
    }
}
