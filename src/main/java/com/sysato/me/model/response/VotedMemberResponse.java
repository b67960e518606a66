/*
 * Paged list response. The server's data array is bound to voteMembers through @SerializedName.
 */
package com.sysato.me.model.response;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.base.BaseListResponse;

import java.util.List;

public class VotedMemberResponse extends BaseListResponse {
    
    @SerializedName("data")
    public List<VoteMember> voteMembers;

}
