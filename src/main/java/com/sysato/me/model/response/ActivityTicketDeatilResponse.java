/*
 * Maps the JSON data key onto the ticketDeatil field so Gson fills it with one
 * ActivityTicketDeatil.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.base.BaseResponse;

public class ActivityTicketDeatilResponse extends BaseResponse {

    @SerializedName("data") public ActivityTicketDeatil ticketDeatil;
}
