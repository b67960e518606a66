/*
 * List response adding a used_count number, with the JSON data key read by Gson into the
 * activityTickets list.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class ActivityTicketListResponse extends BaseListResponse {

    @SerializedName("used_count") public Integer usedCount;
    @SerializedName("data") public List<ActivityTicket> activityTickets;
}
