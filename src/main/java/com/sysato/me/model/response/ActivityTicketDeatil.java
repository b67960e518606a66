/*
 * Ticket details read with Gson, where each SerializedName annotation maps an underscored JSON key
 * to a camel-case field.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

public class ActivityTicketDeatil {
    public Long id;
    @SerializedName("join_code") public Long joinCode;
    public String uuid;
    @SerializedName("web_url") public String webUrl;
    @SerializedName("ticket_status") public Integer ticketStatus;
    @SerializedName("expire_time") public String expireTime;
    @SerializedName("create_time") public String createTime;
    @SerializedName("used_time") public String usedTime;
    /**
     * The JSON key is member, but the value lands in the field named user.
     */
    @SerializedName("member") public UserProfile user;
    public Publish activity;
}
