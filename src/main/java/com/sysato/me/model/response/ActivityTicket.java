/*
 * Read-only ticket record parsed by Gson, with snake_case keys mapped onto camelCase fields.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

/**
 * A ticket of a member; the JSON key member is read into user, as in ActivityTicketDeatil.
 */
public class ActivityTicket {
    /**
     * Every field is boxed or text, so any key missing from the response makes its getter return
     * null.
     */
    private Long id;
    @SerializedName("join_code") private Long joinCode;
    /**
     * The annotation names the key member, so the field name can differ from it; changing the
     * annotation stops user from being filled.
     */
    @SerializedName("member") private UserProfile user;
    @SerializedName("ticket_status") private Integer ticketStatus;
    @SerializedName("used_time") private String usedTime;
    @SerializedName("create_time") private String createTime;

    public Long getId() {
        return id;
    }

    public Long getJoinCode() {
        return joinCode;
    }

    public UserProfile getUser() {
        return user;
    }

    public Integer getTicketStatus() {
        return ticketStatus;
    }

    public String getUsedTime() {
        return usedTime;
    }

    public String getCreateTime() {
        return createTime;
    }
}
