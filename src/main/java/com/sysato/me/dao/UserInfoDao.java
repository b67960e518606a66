/*
 * Stores and reads cached user profiles keyed by user_id with ActiveAndroid. saveUserInfo looks up
 * the row by user id, then either merges the incoming values into it through copyUserInfoFields or
 * builds a new row, and saves it. The read methods convert rows back to UserInfo objects.
 */
package com.sysato.me.dao;

import com.activeandroid.query.Select;
import com.sysato.me.model.persistence.DBUserInfo;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserInfoDao {
    @SuppressWarnings("unused")
    private static final String TAG = UserInfoDao.class.getSimpleName();

    /**
     * A null userInfo is ignored, so callers may pass a possibly null value such as a publish
     * author.
     */
    public static void saveUserInfo(UserInfo userInfo) {

        if (userInfo == null) {
            return;
        }

        // The lookup is by user id alone, with no owner scoping as used for publishes.
        DBUserInfo dbUserInfo = findDbUserInfo(userInfo.getUserId());
        if (dbUserInfo != null) {
            copyUserInfoFields(dbUserInfo, userInfo);
        } else {
            // A new row takes its values from the DBUserInfo constructor rather than the
            // null-keeping merge below.
            dbUserInfo = new DBUserInfo(userInfo);
        }

        dbUserInfo.save();
    }

    /**
     * Saves each element in turn without a transaction. saveUserInfo skips null elements, but a
     * null collection throws NullPointerException.
     */
    public static void saveUserInfos(Collection<UserInfo> userInfos) {

        for (UserInfo userInfo : userInfos) {
           UserInfoDao.saveUserInfo(userInfo);
        }
    }

    /**
     * Returns every stored user, or null instead of an empty list when the table has no rows.
     */
    public static ArrayList<UserInfo> getAllUserInfos() {

        List<DBUserInfo> userInfos = new Select().from(DBUserInfo.class).execute();
        if (userInfos == null || userInfos.isEmpty()) {
            return null;
        }

        ArrayList<UserInfo> userInfoList = new ArrayList<UserInfo>();
        for (DBUserInfo dbUserInfo : userInfos) {
            userInfoList.add(dbUserInfo.convertUserInfo());
        }

        return userInfoList;
    }

    /**
     * Returns null when no row has this user id.
     */
    public static UserInfo getUserInfo(long userId) {

        DBUserInfo dbUserInfo = findDbUserInfo(userId);
        return (dbUserInfo == null) ? null : dbUserInfo.convertUserInfo();
    }

    /**
     * Only one row is returned even if several share the user id.
     */
    private static DBUserInfo findDbUserInfo(long userId) {

        DBUserInfo dbUserInfo = new Select().from(DBUserInfo.class)
                .where("user_id = ?", userId)
                .executeSingle();
        return dbUserInfo;
    }

    /**
     * Every field follows the same rule: a null value in userInfo keeps the stored one. A partial
     * profile therefore never clears a column, and no column can be set back to null this way.
     */
    private static void copyUserInfoFields(DBUserInfo dbUserInfo, UserInfo userInfo) {

        if (userInfo.getNickName() != null) {
            dbUserInfo._nick_name = userInfo.getNickName();
        }

        if (userInfo.getIconUrl() != null) {
            dbUserInfo._icon_url = userInfo.getIconUrl();
        }

        // 手机号
        if (userInfo.getPhone() != null) {
            dbUserInfo._phone = userInfo.getPhone();
        } 

        // Email
        if (userInfo.getEmail() != null) {
            dbUserInfo._email = userInfo.getEmail();
        }

        // Birthday
        if (userInfo.getBirthday() != null) {
            dbUserInfo._birthday = userInfo.getBirthday();
        }

        // gender
        if (userInfo.getGenderObj() != null) {
            // Gender is stored as text; for example, a gender of 2 is saved as "2".
            dbUserInfo._gender = String.valueOf(userInfo.getGender());
        } 

        // description
        if (userInfo.getDescription() != null) {
            dbUserInfo._description = userInfo.getDescription();
        }

        // address
        if (userInfo.getAddress() != null) {
            dbUserInfo._address = userInfo.getAddress();
        }

        // location
        if (userInfo.getLocation() != null) {
            dbUserInfo._location = userInfo.getLocation();
        }

        // role
        if (userInfo.getRoleObj() != null) {
            dbUserInfo._role = userInfo.getRoleObj();
        }

        // follower count
        if (userInfo.getFollowerCountObj() != null) {
            dbUserInfo._follower_count = userInfo.getFollowerCountObj();
        }

        // account info
        if (userInfo.getAccountInfo() != null) {
            dbUserInfo._account_info = userInfo.getAccountInfo();
        }
        
        // followed
        if (userInfo.getFollowedObj() != null) {
            dbUserInfo._followed = userInfo.getFollowedObj();
        }
        
        // password init
        if (userInfo.getPasswordInit() != null) {
            dbUserInfo._password_init = userInfo.getPasswordInit();
        }

        // first login
        if (userInfo.getFirstLogin() != null) {
            dbUserInfo._first_login = userInfo.getFirstLogin();
        }
        
        // wechat_binded
        if (userInfo.getWechatBindedObj() != null) {
            dbUserInfo._wechat_binded = userInfo.getWechatBindedObj();
        }
        
        // qq_binded
        if (userInfo.getQqBindedObj() != null) {
            dbUserInfo._qq_binded = userInfo.getQqBindedObj();
        }
        
        // weibo_binded
        if (userInfo.getWeiboBindedObj() != null) {
            dbUserInfo._weibo_binded = userInfo.getWeiboBindedObj();
        }
        
        // logged_from
        if (userInfo.getLoggedFromObj() != null) {
            dbUserInfo._logged_from = userInfo.getLoggedFromObj();
        }

        // create time
        if (userInfo.getCreateTime() != null) {
            dbUserInfo._create_time = userInfo.getCreateTime();
        }

        // update time
        if (userInfo.getUpdateTime() != null) {
            dbUserInfo._update_time = userInfo.getUpdateTime();
        }
    }
}
