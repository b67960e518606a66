/*
 * One voter entry: an id, the voting member read from the member key, and the create time.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;

public class VoteMember {

    public Long id;
    @SerializedName("member")
    public UserProfile user;
    @SerializedName("create_time")
    public String createTime;

}
