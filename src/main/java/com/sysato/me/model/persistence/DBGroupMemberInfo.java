/*
 * Stores one group membership as a group_member row and converts it back into a GroupMemberInfo.
 * The constructor reduces the member's UserInfo to its user id. convertToGroupMemberInfo rebuilds
 * a UserInfo that holds only that id, so other user details are lost in a round trip.
 */
package com.sysato.me.model.persistence;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;

@Table(id = "_id", name = "group_member")
public class DBGroupMemberInfo extends Model{
	@Column(name = "member_id")
	public Long _member_id;
	@Column(name = "alias")
	public String _alias;
	@Column(name = "group_id")
	public Long _group_id;
	@Column(name = "group_role")
	public Integer _group_role;
	@Column(name = "status")
	public Integer _status;
	@Column(name = "disturb_mode")
	public Boolean _disturb_mode;
	@Column(name = "msg_mode")
	public Integer _msg_mode;
	@Column(name = "create_time")
	public String _create_time;
	@Column(name = "update_time")
	public String _update_time;
	@Column(name = "member_user_id")
	public Long _member_user_id;

	public DBGroupMemberInfo(){
		
	}
	
	public DBGroupMemberInfo(GroupMemberInfo groupMemberInfo){
		// With a null argument every column stays null, the same as with the empty constructor.
		if(null != groupMemberInfo){
			_member_id = groupMemberInfo.getIdObj();
			_alias = groupMemberInfo.getAlias();
			_group_id = groupMemberInfo.getGroupIdObj();
			_group_role = groupMemberInfo.getGroupRoleObj();
			_status = groupMemberInfo.getStatusObj();
			_disturb_mode = groupMemberInfo.getDisturbTurnOn();
			_msg_mode = groupMemberInfo.getMsgMode();
			_create_time = groupMemberInfo.getCreateTime();
			_update_time = groupMemberInfo.getUpdateTime();
			
			// Without a UserInfo the member user id stays null.
			if(groupMemberInfo.getUserInfo() != null){
				_member_user_id = groupMemberInfo.getUserInfo().getUserId();
			}
			
			
			
		}
	}
	
	public GroupMemberInfo convertToGroupMemberInfo(){
		GroupMemberInfo groupMemberInfo = new GroupMemberInfo();
		
		groupMemberInfo.setAlias(_alias);
		groupMemberInfo.setDisturbOn(_disturb_mode);
		groupMemberInfo.setMsgMode(_msg_mode);
		groupMemberInfo.setGroupId(_group_id);
		groupMemberInfo.setGroupRole(_group_role);
		groupMemberInfo.setStatus(_status);
		groupMemberInfo.setId(_member_id);
		groupMemberInfo.setCreateTime(_create_time);
		groupMemberInfo.setUpdateTime(_update_time);
		// A UserInfo is attached even when _member_user_id is null, so callers always get an
		// object whose id may be null.
		UserInfo userInfo = new UserInfo();
		userInfo.setUserId(_member_user_id);
		groupMemberInfo.setUserInfo(userInfo);
		
		return groupMemberInfo;
	}
	
	
}
