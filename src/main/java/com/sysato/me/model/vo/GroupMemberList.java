/*
 * One group's member list as loaded page by page, together with the server's next-page cursor and
 * a maximum count. The tail-add methods keep entries unique by membership id through
 * containMember. getMember looks entries up by the user's id instead.
 */
package com.sysato.me.model.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupMemberList implements Serializable {

    private static final long serialVersionUID = 5464654204332225563L;
    private long    groupId;
    private int     maxCount;
    private String  nextPage;
    private List<GroupMemberInfo>   members;
    
    public GroupMemberList(long groupId) {
        
        this.groupId = groupId;
        this.members = new ArrayList<GroupMemberInfo>();
    }
    
    public long getGroupId() {
    
        return this.groupId;
    }

    public int getMaxCount() {
    
        return this.maxCount;
    }

    public void setMaxCount(int maxCount) {
    
        this.maxCount = maxCount;
    }
    
    public int size() {
        
        return members.size();
    }
    
    public GroupMemberInfo get(int index) {
        
        return members.get(index);
    }

    public String getNextPage() {
    
        return nextPage;
    }

    public void setNextPage(String nextPage) {
    
        this.nextPage = nextPage;
    }

    public List<GroupMemberInfo> getMembers() {
    
        return members;
    }

    public void setMembers(List<GroupMemberInfo> members) {
    
        this.members = members;
    }
    
    public void addMemberOnTail(GroupMemberInfo member) {
        
        if (!this.containMember(member.getId())) {
            
            this.members.add(member);
        }
    }
    
    /**
     * Adds in order and skips entries whose membership id is already present, including repeats
     * within the same batch. A null list throws.
     */
    public void addMembersOnTail(List<GroupMemberInfo> members) {
        
        for (int i = 0; i < members.size(); i++) {
            
            if (!this.containMember(members.get(i).getId())) {
                
                this.members.add(members.get(i));
            }
        }
    }
    
    
    /**
     * Linear scan by membership id, where getId gives -1 when the id is unset. A second entry
     * without an id is therefore treated as a duplicate of the first.
     */
    public boolean containMember(long memberId) {

        for (GroupMemberInfo groupMember : this.members) {
            
            if (groupMember.getId() == memberId) {
                
                return true;
            }
        }
        
        return false;
    }

    
    /**
     * Removes only the first match and returns at once, so the for-each never advances its
     * iterator over the changed list.
     */
    public void removeMember(long memberId) {
        
        for (GroupMemberInfo groupMember : this.members) {
            
            if (groupMember.getId() == memberId) {
                
                this.members.remove(groupMember);
                
                return;
            }
        }
    }

    /**
     * Clears in place and keeps the same list object; the null check covers a prior
     * setMembers(null).
     */
    public void removeMembers() {
    
        if(this.members != null) {
    
            this.members.clear();
        }
    }

    /**
     * Matches on the member's user id, not the membership id. Every entry scanned before a match
     * must carry userInfo, because getUserInfo() is dereferenced without a check.
     */
    public GroupMemberInfo getMember(long userId) {
        
        for (GroupMemberInfo member : this.members) {
            
            if (member.getUserInfo().getUserId() == userId) {
                
                return member;
            }
        }
        
        return null;
    }
}
