/*
 * Callback contract for group events: updates, quitting and dismissal, join requests, and member
 * additions, removals, replacements, role, mute and invitation changes.
 */
package com.sysato.me.receiver;

import com.sysato.me.model.response.Group;
import com.sysato.me.model.response.GroupRequest;
import com.sysato.me.model.vo.GroupMemberInfo;

import java.util.ArrayList;

public interface GroupListener {
    public void onGroupUpdated(Group group);
    public void onGroupQuit(Group group);
    public void onGroupDismissed(Group group);
    public void onGroupRequest(GroupRequest request);
    
    public void onMembersAdded(Group group, ArrayList<GroupMemberInfo> members);
    public void onMemberAdded(Group group, GroupMemberInfo member);
    public void onMemberRemoved (Group group, GroupMemberInfo member);
    public void onMemberReplaced(Group group, GroupMemberInfo newMember, GroupMemberInfo oldMember);
    /**
     * Reports a bulk change to several members together with the member who started it.
     */
    public void onMembersChanged(Group group, GroupMemberInfo initiator, ArrayList<GroupMemberInfo> members);

    /**
     * The only callback here that receives no Group, just the member.
     */
    public void onMemberLeft(GroupMemberInfo member);
    public void onMemberRoleChanged(Group group, GroupMemberInfo realtion);
    public void onMemberMuted(Group group, GroupMemberInfo member);
    public void onMemberUnmuted(Group group, GroupMemberInfo member);
    public void onMemberInvited(Group group, GroupMemberInfo member);
}
