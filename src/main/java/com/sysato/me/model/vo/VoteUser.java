/*
 * Builds a serializable voter record from a VoteMember response, wrapping the member's user in a
 * UserInfo and keeping the vote time as the raw string, which getDisplayCreateTime turns into a
 * relative label only when asked.
 */
package com.sysato.me.model.vo;

import android.content.Context;

import com.sysato.me.model.response.VoteMember;
import com.sysato.me.util.DateUtils;

import java.io.Serializable;

/**
 * One voter of a vote option: the vote record's id, the user and when the vote was cast.
 */
public class VoteUser implements Serializable {

    private static final long serialVersionUID = 2286015932416052238L;

    private Long id;
    private UserInfo user;
    private String createTime;

    public VoteUser(VoteMember member) {
        this.id = member.id;
        // A member without a user gives a null user rather than an empty UserInfo.
        this.user = member.user == null ? null : new UserInfo(member.user);
        this.createTime = member.createTime;
    }

    public Long getId() {
        return id;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * The vote time relative to now ("刚刚", "5分钟前"...), empty when unknown.
     */
    public String getDisplayCreateTime(Context context) {
        if (createTime == null) {
            return "";
        }
        return DateUtils.formatRelativeTime(DateUtils.parseIsoDate(createTime));
    }
}
