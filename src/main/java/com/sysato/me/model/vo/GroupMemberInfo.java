/*
 * Client model of one person's membership in a group, built from the server's GroupMember
 * response. Role, status and notify mode are stored as nullable integers. The int getters supply
 * defaults (MEMBER role, DENIED status, RECEIVE_AND_NOTIFY mode, -1 ids), and the *Obj getters
 * return the raw values. getDisplayName checks FriendManager's locally stored user record to
 * choose between a friend remark, the in-group alias and the nickname.
 */
package com.sysato.me.model.vo;

import android.text.TextUtils;

import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.chat.message.NotifySetting;
import com.sysato.me.model.response.GroupMember;

import java.io.Serializable;

public class GroupMemberInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 2316728062318765546L;

    /**
     * Integer codes held in groupRole. isGroupOwner and isGroupAdmin compare against the literals
     * 0 and 1, which equal OWNER and ADMIN here.
     */
    public static interface Role {

        public static final int OWNER = 0;
        public static final int ADMIN = 1;
        public static final int MEMBER = 2;
    }

    /**
     * Membership status codes; an unset status reads as DENIED.
     */
    public static interface Status {

        public static final int ADDED = 0;
        public static final int INVITING = 1;
        public static final int PENDING = 2;
        public static final int DENIED = 3;
    }

    public static interface NewMemberStatus {

        public static final int APPLYING = 0;
        public static final int JOINED = 1;
    }

    private UserInfo userInfo;
    private Long    id;
    private Long    groupId;
    private String  alias;
    private Integer groupRole;
    private Integer status;
    private Boolean turnDisturbOn;
    private Integer msgMode;
    private String  createTime;
    private String  updateTime;

    public GroupMemberInfo() {
    }

    /**
     * Copies the response fields. userInfo is built only when the response carries a member, so it
     * may stay null, and then display name and icon fall back.
     */
    public GroupMemberInfo(GroupMember groupMember) {

        this.id = groupMember.getId();
        this.alias = groupMember.getAlias();
        this.groupId = groupMember.getGroup();
        this.createTime = groupMember.getCreate_time();
        this.updateTime = groupMember.getUpdate_time();
        this.groupRole = groupMember.getGroup_role();
        this.status = groupMember.getStatus();
        this.turnDisturbOn = groupMember.isDisturb_mode();
        this.msgMode = groupMember.getMsgMode();

        if (groupMember.getMember() != null) {

            this.userInfo = new UserInfo(groupMember.getMember());
        }
    }

    /**
     * Order of choice is: the stored record's display name when that record has a non-empty alias,
     * then the group alias, then the stored record's display name, then this entry's own user
     * name. For example, a stored record without an alias plus a group alias "A" gives "A".
     * Returns an empty string when userInfo is null.
     */
    public String getDisplayName() {

        String name = "";

        if (userInfo != null) {

            UserInfo localStoredUserInfo = FriendManager.getInstance().getUserInfo(userInfo.getUserId());

            if (localStoredUserInfo != null && !TextUtils.isEmpty(localStoredUserInfo.getAlias())) {

                name = localStoredUserInfo.getDisplayName(); // 备注
            } else if (!TextUtils.isEmpty(alias)) {

                name = alias; // 群内备注
            } else if (localStoredUserInfo != null) {

                name = localStoredUserInfo.getDisplayName(); // 昵称
            } else {

                name = userInfo.getDisplayName();
            }
        }

        return name;
    }

    /**
     * null when this entry has no userInfo.
     */
    public String getIconUrl() {

        return (userInfo != null) ? userInfo.getIconUrl() : null;
    }

    public long getId() {

        return (id == null) ? -1 : id;
    }

    public Long getIdObj() {

        return id;
    }

    public void setId(Long id) {

        this.id = id;
    }

    public UserInfo getUserInfo() {

        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {

        this.userInfo = userInfo;
    }

    public String getAlias() {

        return alias;
    }

    public void setAlias(String alias) {

        this.alias = alias;
    }

    public long getGroupId() {

        return (groupId == null) ? -1 : groupId;
    }

    public Long getGroupIdObj() {

        return groupId;
    }

    public void setGroupId(Long groupId) {

        this.groupId = groupId;
    }

    public String getCreateTime() {

        return createTime;
    }

    public void setCreateTime(String createTime) {

        this.createTime = createTime;
    }

    public String getUpdateTime() {

        return updateTime;
    }

    public void setUpdateTime(String updateTime) {

        this.updateTime = updateTime;
    }

    /**
     * An unset role counts as an ordinary member.
     */
    public int getGroupRole() {

        return (groupRole == null) ? Role.MEMBER : groupRole;
    }

    public Integer getGroupRoleObj() {

        return groupRole;
    }

    public void setGroupRole(Integer role) {

        this.groupRole = role;
    }

    /**
     * An unset status counts as DENIED, not ADDED.
     */
    public int getStatus() {

        return (status == null) ? Status.DENIED : status;
    }

    public Integer getStatusObj() {

        return status;
    }

    public void setStatus(Integer status) {

        this.status = status;
    }

    public boolean isDisturbTurnOn() {

        return turnDisturbOn == null ? false : turnDisturbOn;
    }

    /**
     * An unset mode means receive and notify; any other code goes through NotifySetting.fromValue.
     */
    public NotifySetting getMsgReceiveMode() {

        return (msgMode == null) ? NotifySetting.RECEIVE_AND_NOTIFY : NotifySetting.fromValue(msgMode);
    }

    public Integer getMsgMode() {

        return msgMode;
    }

    public void setMsgMode(Integer msgMode) {

        this.msgMode = msgMode;
    }

    public Boolean getDisturbTurnOn() {

        return turnDisturbOn;
    }

    public void setDisturbOn(Boolean turnOn) {

        turnDisturbOn = turnOn;
    }

    public boolean isGroupOwner() {

        return groupRole != null && groupRole == 0;
    }

    public boolean isGroupAdmin() {

        return groupRole != null && groupRole == 1;
    }

    /**
     * True for every role except owner and admin, unset role included, which matches
     * getGroupRole's MEMBER default.
     */
    public boolean isGroupMember() {

        return groupRole == null || (groupRole != 0 && groupRole != 1);
    }

}
