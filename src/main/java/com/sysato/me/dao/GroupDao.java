/*
 * Stores groups per account and group members per group through ActiveAndroid, while owner and
 * member profiles are kept in UserInfoDao. Each save stores the profile, finds the existing row by
 * its key, and merges non-null fields into it through copyGroupInfo or copyGroupMemberInfo, or
 * else constructs a new row. The batch saves return at once on null or empty input; otherwise they
 * build all rows, save the profiles, then save the rows in one transaction. Loads convert rows
 * back with convertGroupInfo or convertToGroupMemberInfo and replace the embedded user with the
 * full stored profile when one exists. Group rows are keyed by group id and owner id, and member
 * rows by member user id and group id, with no owner.
 */
package com.sysato.me.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBGroupInfo;
import com.sysato.me.model.persistence.DBGroupMemberInfo;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupDao {

    private static final String TAG = GroupDao.class.getSimpleName();

    /**
     * ownerId scopes which account's copy of the group row is written. group.getOwner() is a
     * separate profile, saved through UserInfoDao.
     */
    public static void saveGroup(GroupInfo group, long ownerId) {
        UserInfoDao.saveUserInfo(group.getOwner());

        // If a row exists, only the non-null fields of the incoming group overwrite it. Otherwise
        // every field comes from the constructor.
        DBGroupInfo dbGroup = findGroupInfo(group.getId(), ownerId);
        if (dbGroup != null) {
            copyGroupInfo(dbGroup, group);
        } else {
            dbGroup = new DBGroupInfo(group, ownerId);
        }

        dbGroup.save();
    }

    /**
     * Null or empty input writes nothing, not even profiles.
     */
    public static void saveGroups(ArrayList<GroupInfo> groups, long ownerId) {
        if (groups == null || groups.isEmpty())
            return;

        List<DBGroupInfo> groupInfos = new ArrayList<DBGroupInfo>();
        ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
        for (GroupInfo group : groups) {
            userInfos.add(group.getOwner());

            DBGroupInfo dbGroup = findGroupInfo(group.getId(), ownerId);
            if (dbGroup != null) {
                copyGroupInfo(dbGroup, group);
            } else {
                dbGroup = new DBGroupInfo(group, ownerId);
            }

            groupInfos.add(dbGroup);
        }

        // The profiles are saved after all lookups and outside the row transaction below, so a
        // failed row save does not undo them.
        UserInfoDao.saveUserInfos(userInfos);

        // The group rows commit together. A throwing save skips setTransactionSuccessful, and the
        // whole batch is rolled back.
        ActiveAndroid.beginTransaction();
        try {
            for (DBGroupInfo group : groupInfos) {
                group.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Rows of the ACTIVITY type are excluded here, though loadGroup by id still returns them. No
     * matching rows gives null rather than an empty list.
     */
    public static ArrayList<GroupInfo> loadGroups(long ownerId) {
        List<DBGroupInfo> dbGroups = new Select().from(DBGroupInfo.class)
                .where("owner_id = ?", ownerId)
                .and("type != ?", GroupInfo.GroupType.ACTIVITY.value())
                .execute();
        if (dbGroups == null || dbGroups.isEmpty())
            return null;

        ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
        for (DBGroupInfo dbGroup : dbGroups) {
            GroupInfo groupInfo = dbGroup.convertGroupInfo();
            // The converted group must carry an owner with a user id. When a stored profile exists
            // for that id, it replaces the converted owner; otherwise the converted one is kept.
            UserInfo userInfo = UserInfoDao.getUserInfo(groupInfo.getOwner().getUserId());
            if (userInfo != null)
                groupInfo.setOwner(userInfo);
            groups.add(groupInfo);
        }

        return groups;
    }

    public static GroupInfo loadGroup(long groupId, long ownerId) {
        DBGroupInfo dbGroup = findGroupInfo(groupId, ownerId);
        if (dbGroup == null)
            return null;

        GroupInfo groupInfo = dbGroup.convertGroupInfo();
        UserInfo userInfo = UserInfoDao.getUserInfo(groupInfo.getOwner().getUserId());
        if (userInfo != null)
            groupInfo.setOwner(userInfo);

        return groupInfo;
    }

    /**
     * Only the group row for this owner is removed. Member rows keyed by the group id stay until
     * deleteGroupMembers is called.
     */
    public static void deleteGroup(long groupId, long ownerId) {
        new Delete().from(DBGroupInfo.class)
                .where("owner_id = ?", ownerId)
                .and("group_id = ?", groupId)
                .execute();
    }

    /**
     * Member rows are not scoped by any account. One row per member user id and group id is shared
     * by every caller.
     */
    public static void saveGroupMember(GroupMemberInfo groupMember) {
        UserInfoDao.saveUserInfo(groupMember.getUserInfo());

        // getUserInfo() must not be null here, because its user id forms half of the lookup key.
        DBGroupMemberInfo dbGroupMember = findGroupMemberInfo(groupMember.getUserInfo().getUserId(), groupMember.getGroupId());
        if (dbGroupMember != null) {
            copyGroupMemberInfo(dbGroupMember, groupMember);
        } else {
            dbGroupMember = new DBGroupMemberInfo(groupMember);
        }

        dbGroupMember.save();
    }

    /**
     * This follows the same steps as saveGroups: an early return, lookups, the profiles, then the
     * member rows in one transaction.
     */
    public static void saveGroupMembers(ArrayList<GroupMemberInfo> groupMembers) {
        if (groupMembers == null || groupMembers.isEmpty())
            return;

        List<DBGroupMemberInfo> memberInfos = new ArrayList<DBGroupMemberInfo>();
        ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
        for (GroupMemberInfo groupMember : groupMembers) {
            userInfos.add(groupMember.getUserInfo());

            DBGroupMemberInfo dbGroupMember = findGroupMemberInfo(groupMember.getUserInfo().getUserId(), groupMember.getGroupId());
            if (dbGroupMember != null) {
                copyGroupMemberInfo(dbGroupMember, groupMember);
            } else {
                dbGroupMember = new DBGroupMemberInfo(groupMember);
            }

            memberInfos.add(dbGroupMember);
        }

        UserInfoDao.saveUserInfos(userInfos);

        ActiveAndroid.beginTransaction();
        try {
            for (DBGroupMemberInfo member : memberInfos) {
                member.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The embedded user is replaced by the stored profile when one exists, just as the group owner
     * is in loadGroup.
     */
    public static GroupMemberInfo loadGroupMember(long userId, long groupId) {
        DBGroupMemberInfo dbGroupMember = findGroupMemberInfo(userId, groupId);
        if (dbGroupMember == null)
            return null;

        GroupMemberInfo groupMember = dbGroupMember.convertToGroupMemberInfo();
        UserInfo userInfo = UserInfoDao.getUserInfo(groupMember.getUserInfo().getUserId());
        if (userInfo != null)
            groupMember.setUserInfo(userInfo);

        return groupMember;
    }

    /**
     * Returns every member of the group regardless of status or role, or null when there are none.
     */
    public static ArrayList<GroupMemberInfo> loadGroupMembers(long groupId) {
        List<DBGroupMemberInfo> dbMembers = new Select().from(DBGroupMemberInfo.class)
                .where("group_id = ?", groupId)
                .execute();
        if (dbMembers == null || dbMembers.isEmpty())
            return null;

        ArrayList<GroupMemberInfo> groupMembers = new ArrayList<GroupMemberInfo>();
        for (DBGroupMemberInfo dbGroupMember : dbMembers) {
            GroupMemberInfo groupMember = dbGroupMember.convertToGroupMemberInfo();
            UserInfo userInfo = UserInfoDao.getUserInfo(groupMember.getUserInfo().getUserId());
            if (userInfo != null)
                groupMember.setUserInfo(userInfo);

            groupMembers.add(groupMember);
        }

        return groupMembers;
    }

    /**
     * Clears every member row of the group. The members' profiles in UserInfoDao remain.
     */
    public static void deleteGroupMembers(long groupId) {
        new Delete().from(DBGroupMemberInfo.class)
                .where("group_id = ?", groupId)
                .execute();
    }

    public static void deleteGroupMember(long userId, long groupId) {
        new Delete().from(DBGroupMemberInfo.class)
                .where("member_user_id = ?", userId)
                .and("group_id = ?", groupId)
                .execute();
    }

    private static DBGroupInfo findGroupInfo(long groupId, long ownerId) {
        DBGroupInfo dbGroup = new Select().from(DBGroupInfo.class)
                .where("group_id = ?", groupId)
                .and("owner_id = ?", ownerId)
                .executeSingle();

        return dbGroup;
    }

    /**
     * Overwrites only the fields the incoming group actually carries. For example, a group with
     * just a name set changes _name alone, and the type, icon and counts keep their stored values.
     * The image description is stored as a JSON string produced by DBGroupInfo.
     */
    private static void copyGroupInfo(DBGroupInfo dbGroup, GroupInfo groupInfo) {
        if (groupInfo.getName() != null)
            dbGroup._name = groupInfo.getName();
        if (groupInfo.getTypeObj() != null)
            dbGroup._type = groupInfo.getTypeObj();
        if (groupInfo.getIcon() != null)
            dbGroup._icon = groupInfo.getIcon();
        if (groupInfo.getDescription() != null)
            dbGroup._description = groupInfo.getDescription();
        if (groupInfo.getImageDesc() != null)
            dbGroup._image_desc = DBGroupInfo.getImageDescToJSONString(groupInfo.getImageDesc());
        if (groupInfo.getMaxMemberObj() != null)
            dbGroup._max_member = groupInfo.getMaxMember();
        if (groupInfo.getMemberCountObj() != null)
            dbGroup._member_count = groupInfo.getMemberCount();
        // For these flags and counts, presence is tested through the object-returning getter, and
        // the value is read through the plain getter.
        if (groupInfo.getGroupReviewOn() != null)
            dbGroup._review_mode = groupInfo.isGroupReviewOn();
        if (groupInfo.getCreateTime() != null)
            dbGroup._create_time = groupInfo.getCreateTime();
        if (groupInfo.getUpdateTime() != null)
            dbGroup._update_time = groupInfo.getUpdateTime();
    }

    /**
     * The query is keyed by member and group only, so at most one row is expected for each pair,
     * and null means the member is not stored.
     */
    private static DBGroupMemberInfo findGroupMemberInfo(long userId, long groupId) {
        DBGroupMemberInfo dbGroupMember = new Select().from(DBGroupMemberInfo.class)
                .where("member_user_id = ?", userId)
                .and("group_id = ?", groupId)
                .executeSingle();

        return dbGroupMember;
    }

    /**
     * This follows the same partial-update rule as copyGroupInfo. The member's group, user id and
     * any other fields not listed here are never changed by an update.
     */
    private static void copyGroupMemberInfo(DBGroupMemberInfo dbGroupMember, GroupMemberInfo groupMember) {
        if (groupMember.getGroupRoleObj() != null)
            dbGroupMember._group_role = groupMember.getGroupRole();
        if (groupMember.getStatusObj() != null)
            dbGroupMember._status = groupMember.getStatus();
        if (groupMember.getAlias() != null)
            dbGroupMember._alias = groupMember.getAlias();
        if (groupMember.getDisturbTurnOn() != null)
            dbGroupMember._disturb_mode = groupMember.isDisturbTurnOn();
        if (groupMember.getMsgMode() != null)
            dbGroupMember._msg_mode = groupMember.getMsgMode();
        if (groupMember.getCreateTime() != null)
            dbGroupMember._create_time = groupMember.getCreateTime();
        if (groupMember.getUpdateTime() != null)
            dbGroupMember._update_time = groupMember.getUpdateTime();
    }
}
