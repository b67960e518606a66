/*
 * Stores an account's friends and pending friend entries with ActiveAndroid, each row keyed by the
 * owner id plus the friend's user id. Save methods first store the friend's profile through
 * UserInfoDao. They then look up the existing row for that pair and merge in only the non-null
 * incoming fields, or build a new row when none exists. The batch variants collect every row first
 * and save them in one transaction. Load methods join each row back to the profile stored in
 * UserInfoDao, or fall back to a bare UserInfo carrying only the row's own fields. DBFriendShip
 * holds friends; DBNewFriend holds pending entries, which carry a comment instead of a disturb
 * mode.
 */
package com.sysato.me.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBFriendShip;
import com.sysato.me.model.persistence.DBNewFriend;
import com.sysato.me.model.response.FriendShip;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendDao {

    private static final String TAG = FriendDao.class.getSimpleName();

    /**
     * Upserts one friendship. The profile is saved before the row so that a later load can join
     * the row back to it.
     */
    public static void saveFriendShip(UserInfo friend, long ownerId) {
        UserInfoDao.saveUserInfo(friend);

        // The lookup uses both ids, so the same friend under a different owner is a separate row
        // that this call never touches.
        DBFriendShip friendShip = findFriendShip(friend.getUserId(), ownerId);
        if (friendShip != null) {
            // A null field in the incoming friend keeps the stored value. For example, a friend
            // carrying only an alias changes _alias and leaves _status and _disturb_mode as they
            // were. Presence is tested through the ...Obj getters, and the value is read through
            // the plain getter.
            if (friend.getAlias() != null) {
                friendShip._alias = friend.getAlias();
            }
            if (friend.getFriendStatusObj() != null) {
                friendShip._status = friend.getFriendStatus();
            }
            if (friend.getDisturbTurnOnObj() != null) {
                friendShip._disturb_mode = friend.isDisturbTurnOn();
            }
        } else {
            // A new row takes every field from the friend through the constructor, including nulls
            // that the merge above would have skipped.
            friendShip = new DBFriendShip(friend, ownerId);
        }

        friendShip.save();
    }

    /**
     * The friends list must not be null, because it is iterated without a check. Every lookup runs
     * before any save. If a user id appears twice with no stored row, the second pass does not see
     * the first as existing, and two new row objects are queued.
     */
    public static void saveFriendShips(ArrayList<UserInfo> friends, long ownerId) {
        UserInfoDao.saveUserInfos(friends);

        List<DBFriendShip> friendShips = new ArrayList<DBFriendShip>();
        for (UserInfo friend : friends) {
            DBFriendShip friendShip = findFriendShip(friend.getUserId(), ownerId);
            if (friendShip != null) {
                if (friend.getAlias() != null)
                    friendShip._alias = friend.getAlias();
                if (friend.getFriendStatusObj() != null)
                    friendShip._status = friend.getFriendStatus();
                if (friend.getDisturbTurnOnObj() != null)
                    friendShip._disturb_mode = friend.isDisturbTurnOn();
            } else
                friendShip = new DBFriendShip(friend, ownerId);

            friendShips.add(friendShip);
        }

        // If any save throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls back the whole batch. The profiles saved above are outside this
        // transaction and are not undone.
        ActiveAndroid.beginTransaction();
        try {
            for (DBFriendShip dbFriendShip : friendShips) {
                dbFriendShip.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * executeSingle yields null when no row matches, and each caller treats that null as "not yet
     * stored".
     */
    private static DBFriendShip findFriendShip(long friendUserId, long ownerId) {
        DBFriendShip result = new Select().from(DBFriendShip.class)
                .where("owner_id = ?", ownerId)
                .and("friend_user_id = ?", friendUserId)
                .executeSingle();

        return result;
    }

    /**
     * Only rows with status 0 are returned. When there are none, the result is null rather than an
     * empty list, so callers must null-check it.
     */
    public static ArrayList<UserInfo> loadFriends(long ownerId) {
        List<DBFriendShip> friendShips = new Select().from(DBFriendShip.class)
                .where("owner_id = ?", ownerId)
                .and("status = ?", 0)
                .execute();
        if (friendShips != null && !friendShips.isEmpty()) {
            ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
            for (DBFriendShip friendShip : friendShips) {
                // A stored profile is reused, and the row's relationship fields are written over
                // it. Without a profile, only the user id and the row's fields are filled in.
                UserInfo userInfo = UserInfoDao.getUserInfo(friendShip._friend_user_id);
                if (userInfo != null) {
                    userInfo.setAlias(friendShip._alias);
                    userInfo.setDisturbOn(friendShip._disturb_mode);
                    userInfo.setFriendStatus(friendShip._status);
                    userInfo.setFriendId(friendShip._friend_id);
                } else {
                    userInfo = new UserInfo();
                    userInfo.setUserId(friendShip._friend_user_id);
                    userInfo.setAlias(friendShip._alias);
                    userInfo.setDisturbOn(friendShip._disturb_mode);
                    userInfo.setFriendStatus(friendShip._status);
                    userInfo.setFriendId(friendShip._friend_id);
                }

                userInfos.add(userInfo);
            }

            return userInfos;
        } else {
            return null;
        }
    }

    /**
     * Unlike loadFriends, this applies no status filter, so every pending entry of the owner is
     * returned. An empty result again comes back as null.
     */
    public static ArrayList<UserInfo> loadNewFriends(long ownerId) {
        List<DBNewFriend> newFriends = new Select().from(DBNewFriend.class)
                .where("owner_id = ?", ownerId)
                .execute();
        if (newFriends != null && !newFriends.isEmpty()) {
            ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
            for (DBNewFriend newFriend : newFriends) {
                UserInfo userInfo = UserInfoDao.getUserInfo(newFriend._friend_user_id);
                if (userInfo != null) {
                    userInfo.setAlias(newFriend._alias);
                    userInfo.setComment(newFriend._comment);
                    userInfo.setFriendStatus(newFriend._status);
                    userInfo.setFriendId(newFriend._friend_id);
                } else {
                    userInfo = new UserInfo();
                    userInfo.setUserId(newFriend._friend_user_id);
                    userInfo.setAlias(newFriend._alias);
                    userInfo.setComment(newFriend._comment);
                    userInfo.setFriendStatus(newFriend._status);
                    userInfo.setFriendId(newFriend._friend_id);
                }

                userInfos.add(userInfo);
            }

            return userInfos;
        } else {
            return null;
        }
    }

    /**
     * The profile is built from the response's embedded friend, whose getId() also serves as the
     * row's friend user id. This means getFriend() must not be null.
     */
    public static void saveNewFriend(FriendShip friendShip, long ownerId) {
        UserInfoDao.saveUserInfo(new UserInfo(friendShip.getFriend()));

        DBNewFriend newFriend = findNewFriend(friendShip.getFriend().getId(), ownerId);
        // A null status, alias or comment in the response keeps the stored value, the same
        // partial-update rule used for friendships.
        if (newFriend != null) {
            if (friendShip.getStatus() != null)
                newFriend._status = friendShip.getStatus();
            if (friendShip.getAlias() != null)
                newFriend._alias = friendShip.getAlias();
            if (friendShip.getComment() != null)
                newFriend._comment = friendShip.getComment();
        } else {
            newFriend = new DBNewFriend(friendShip, ownerId);
        }

        newFriend.save();
    }

    /**
     * Unlike saveFriendShips, the profiles are gathered during the loop and saved in one call
     * after every lookup. Both happen before the row transaction.
     */
    public static void saveNewFriends(ArrayList<FriendShip> newFriends, long ownerId) {
        List<DBNewFriend> newFriendList = new ArrayList<DBNewFriend>();
        ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
        for (FriendShip friendShip : newFriends) {
            userInfos.add(new UserInfo(friendShip.getFriend()));
            DBNewFriend newFriend = findNewFriend(friendShip.getFriend().getId(), ownerId);
            if (newFriend != null) {
                if (friendShip.getStatus() != null)
                    newFriend._status = friendShip.getStatus();
                if (friendShip.getAlias() != null)
                    newFriend._alias = friendShip.getAlias();
                if (friendShip.getComment() != null)
                    newFriend._comment = friendShip.getComment();
            } else {
                newFriend = new DBNewFriend(friendShip, ownerId);
            }

            newFriendList.add(newFriend);
        }

        UserInfoDao.saveUserInfos(userInfos);

        // The pending-entry rows commit together. A throwing save leaves none of them stored,
        // while the profiles saved just above stay.
        ActiveAndroid.beginTransaction();
        try {
            for (DBNewFriend dbNewFriend : newFriendList) {
                dbNewFriend.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static DBNewFriend findNewFriend(long friendUserId, long ownerId) {
        DBNewFriend newFriend = new Select().from(DBNewFriend.class)
                .where("friend_user_id = ?", friendUserId)
                .and("owner_id = ?", ownerId)
                .executeSingle();

        return newFriend;
    }

    /**
     * Removes every pending entry of this owner whose status equals the given value. Rows with
     * other statuses remain.
     */
    public static void deleteNewFriendsByStatus(int status, long ownerId) {
        new Delete().from(DBNewFriend.class)
                .where("owner_id = ?", ownerId)
                .and("status = ?", status)
                .execute();
    }

    /**
     * Removes one pending entry for the pair. The friend's profile in UserInfoDao is left in
     * place.
     */
    public static void deleteNewFriend(long userId, long ownerId) {
        new Delete().from(DBNewFriend.class)
                .where("owner_id = ?", ownerId)
                .and("friend_user_id = ?", userId)
                .execute();
    }

    /**
     * Unlike loadFriends, this returns the row whatever its status, so a row that loadFriends
     * would skip is still found here.
     */
    public static UserInfo loadFriend(long userId, long ownerId) {
        UserInfo userInfo;
        DBFriendShip friendShip = findFriendShip(userId, ownerId);
        if (friendShip != null) {
            userInfo = UserInfoDao.getUserInfo(friendShip._friend_user_id);
            if (userInfo != null) {
                userInfo.setAlias(friendShip._alias);
                userInfo.setDisturbOn(friendShip._disturb_mode);
                userInfo.setFriendStatus(friendShip._status);
                userInfo.setFriendId(friendShip._friend_id);
            } else {
                userInfo = new UserInfo();
                userInfo.setUserId(friendShip._friend_user_id);
                userInfo.setAlias(friendShip._alias);
                userInfo.setDisturbOn(friendShip._disturb_mode);
                userInfo.setFriendStatus(friendShip._status);
                userInfo.setFriendId(friendShip._friend_id);
            }

            return userInfo;
        } else {
            return null;
        }
    }

    /**
     * Builds the result the same way as loadNewFriends, for a single pair. It returns null when no
     * pending entry exists.
     */
    public static UserInfo loadNewFriend(long userId, long ownerId) {
        DBNewFriend newFriend = findNewFriend(userId, ownerId);
        if (newFriend == null)
            return null;

        UserInfo userInfo = UserInfoDao.getUserInfo(newFriend._friend_user_id);
        if (userInfo != null) {
            userInfo.setAlias(newFriend._alias);
            userInfo.setComment(newFriend._comment);
            userInfo.setFriendStatus(newFriend._status);
            userInfo.setFriendId(newFriend._friend_id);
        } else {
            userInfo = new UserInfo();
            userInfo.setUserId(newFriend._friend_user_id);
            userInfo.setAlias(newFriend._alias);
            userInfo.setComment(newFriend._comment);
            userInfo.setFriendStatus(newFriend._status);
            userInfo.setFriendId(newFriend._friend_id);
        }

        return userInfo;
    }

    /**
     * Deletes only the friendship row. The profile stored through UserInfoDao and any pending
     * entry for the same user remain.
     */
    public static void deleteFriendShip(long userId, long ownerId) {
        new Delete().from(DBFriendShip.class)
                .where("friend_user_id = ?", userId)
                .and("owner_id = ?", ownerId)
                .execute();
    }
}
