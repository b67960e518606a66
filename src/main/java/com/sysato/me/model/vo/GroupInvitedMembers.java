/*
 * Serializable pairing of a group with a list of its member entries so the two travel together.
 * Both references are stored exactly as passed, with no copying or null checks.
 */
package com.sysato.me.model.vo;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupInvitedMembers implements Serializable {

    private static final long serialVersionUID = -6540727442413301492L;
    
    private GroupInfo                   groupInfo;
    private ArrayList<GroupMemberInfo>  members;
    
    public GroupInvitedMembers(GroupInfo groupInfo, ArrayList<GroupMemberInfo> members) {
        
        this.groupInfo = groupInfo;
        this.members = members;
    }
    
    public GroupInfo getGroupInfo() {
    
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
    
        this.groupInfo = groupInfo;
    }

    public ArrayList<GroupMemberInfo> getMembers() {
    
        return members;
    }

    public void setMembers(ArrayList<GroupMemberInfo> members) {
    
        this.members = members;
    }
}
