/*
 * Read-only model of one joined member, parsed by Gson with snake_case keys mapped onto camelCase
 * fields through SerializedName.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A joined member of an activity: the user, the join code and the enrolment form he filled in.
 */
public class ActivityMember {
    /**
     * A primitive long, so a missing id reads as 0; joinCode is boxed and stays null when it is
     * absent.
     */
    private long id;
    private UserProfile member;
    @SerializedName("join_code") private Long joinCode;
    @SerializedName("extra_infos") private List<ActivityExtraField> extraInfos;
    @SerializedName("create_time") private String createTime;

    public long getId() {
        return id;
    }

    public UserProfile getMember() {
        return member;
    }

    public Long getJoinCode() {
        return joinCode;
    }

    public List<ActivityExtraField> getExtraInfos() {
        return extraInfos;
    }

    public String getCreateTime() {
        return createTime;
    }
}
