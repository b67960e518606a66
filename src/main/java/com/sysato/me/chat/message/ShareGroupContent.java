/*
 * Body for a shared group, holding a GroupInfo that is either passed in directly or parsed from
 * server JSON by GroupInfo's own helper. Its display text is a fixed string resource, and
 * toShareJson returns null when no group is held.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.GroupInfo;

import java.io.Serializable;

public class ShareGroupContent implements MessageContent, Serializable {

    private static final long serialVersionUID = 4563810461507772960L;

    private GroupInfo         groupInfo;

    public ShareGroupContent(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public ShareGroupContent(String groupInfoJson) {
        // Receives the nested "obj" JSON extracted in LocalMessage's SHARE_OBJECT branch, not the
        // whole shared-object text.
        this.groupInfo = GroupInfo.getGroupInfoFromServerGroupJSON(groupInfoJson);
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    @Override
    public String getDisplayText(Context context, boolean me) {
        return context.getString(R.string.msg_thread_share_group);
    }

    public String toShareJson() {
        return groupInfo != null ? this.groupInfo.toShareObjJsonStr() : null;
    }

}
