/*
 * Describes one visibility group by id, numeric type and name. It classifies system groups by
 * matching the name against fixed English and Chinese labels. All three checks require type
 * SYSTEM_PERMISSION and a non-empty name, and compare with exact, case-sensitive equals.
 */
package com.sysato.me.model.response;

import android.text.TextUtils;

import java.io.Serializable;

public class PermissionGroup implements Serializable {

	private static final long serialVersionUID = -1286844477253506772L;
	private static final String PUBLIC_GROUP_EN = "Public";
	private static final String PUBLIC_GROUP_CN = "公开";
	private static final String PRIVATE_GROUP_EN = "Private";
	private static final String PRIVATE_GROUP_CN = "仅自己可见";
	private static final String FRIEND_ALL_GROUP_EN = "Friends";
	private static final String FRIEND_ALL_GROUP_CN = "好友可见";
    /**
     * Type codes for the type field; the checks below look only at SYSTEM_PERMISSION.
     */
    public interface Type {
   
        int SYSTEM_PERMISSION = 0;
        int USER_PERMISSION = 1;
        int CHAT_GROUP_PERMISSION = 2;
    }
	
	private long id;
	private int type;       //类型(0:系统固定分组, 1:用户自定义分组)
	private String group_name;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getGroup_name() {
		return group_name;
	}
	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

    /**
     * True only for the public labels: a system group named Public passes, but one named public,
     * or a user group named Public, does not.
     */
    public boolean isOfficePublicGroup() {
        if (type == Type.SYSTEM_PERMISSION && !TextUtils.isEmpty(group_name) &&
               (group_name.equals(PUBLIC_GROUP_EN) || group_name.equals(PUBLIC_GROUP_CN))) {
        	return true;
        }
        return false;
    }

    /**
     * Broader than isOfficePublicGroup: the friends labels also count, so a system group named
     * Friends returns true here but false there.
     */
    public boolean isPublicGroup() {
        if (type == Type.SYSTEM_PERMISSION && !TextUtils.isEmpty(group_name) &&
               (group_name.equals(PUBLIC_GROUP_EN) || group_name.equals(PUBLIC_GROUP_CN) || group_name.equals(FRIEND_ALL_GROUP_EN) || group_name.equals(FRIEND_ALL_GROUP_CN))) {
            return true;
        }
        return false;
    }

    public boolean isPrivateGroup() {
        if (type == Type.SYSTEM_PERMISSION && !TextUtils.isEmpty(group_name) &&
                (group_name.equals(PRIVATE_GROUP_EN) || group_name.equals(PRIVATE_GROUP_CN))) {
            return true;
        }
        return false;
    }
}
