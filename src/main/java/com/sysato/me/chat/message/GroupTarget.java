/*
 * Adapts a GroupInfo to ChatTarget by delegating id, name and thumbnail to it; getSource returns
 * the wrapped GroupInfo itself.
 */
package com.sysato.me.chat.message;

import com.sysato.me.model.vo.GroupInfo;

public class GroupTarget extends ChatTarget {

    private GroupInfo group;

    public GroupTarget(GroupInfo group) {
        this.group = group;
    }

    @Override
    public long getId() {
        return group.getId();
    }

    @Override
    public String getName() {
        return group.getName();
    }

    @Override
    public String getThumbnailUrl() {
        return group.getThumbnailUrl();
    }

    @Override
    public Object getSource() {
        return group;
    }
}
