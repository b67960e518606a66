package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

/**
 * An answer whose data the callers do not read: only its meta block counts.
 */
public class SimpleResponse extends BaseResponse {
}
