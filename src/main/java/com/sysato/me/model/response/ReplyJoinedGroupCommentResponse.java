/*
 * Response whose data field is a GroupNewMemberComment. The class is declared Serializable with
 * its own serialVersionUID, so it can be passed whole wherever Java serialization is used.
 */
package com.sysato.me.model.response;

import com.sysato.me.model.response.base.BaseResponse;

import java.io.Serializable;

public class ReplyJoinedGroupCommentResponse extends BaseResponse implements Serializable {

    private static final long serialVersionUID = -7186364852769304691L;

    private GroupNewMemberComment data;

    public GroupNewMemberComment getData() {
        return data;
    }

    public void setData(GroupNewMemberComment data) {
        this.data = data;
    }

}
