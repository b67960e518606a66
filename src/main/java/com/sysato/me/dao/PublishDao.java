/*
 * Persists publish records for a given owner with ActiveAndroid and rebuilds them as PublishInfo
 * objects. Saving looks up the row by owner and uuid, merges the incoming values into it or builds
 * a new row, replaces the media-file and vote-option rows keyed by the publish uuid, and writes
 * the publish row last. Reads select rows by owner plus content id, chat group id or status,
 * convert each to a PublishInfo and attach its children through loadPublishChildren. Deletes
 * remove the child rows by uuid before the publish row.
 */
package com.sysato.me.dao;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.sysato.me.model.persistence.DBPublish;
import com.sysato.me.model.persistence.DBRemoteMediaFile;
import com.sysato.me.model.persistence.DBVoteOption;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;

import java.util.ArrayList;
import java.util.List;

public class PublishDao {
    @SuppressWarnings("unused")
    private static final String TAG = PublishDao.class.getSimpleName();

    /**
     * Stores one publish for userId, writing the author first through UserInfoDao, which ignores a
     * null author. Child rows are keyed by uuid alone, not by owner. The steps run without a
     * transaction, so a failure part-way leaves the deletes and inserts already done in place.
     */
    public static void savePublish(PublishInfo info, long userId) {

        // 保存用户信息
        UserInfoDao.saveUserInfo(info.getAuthor());

        // 保存发布信息
        DBPublish dbPublish = findDbPublish(info.getUuid(), userId);
        // An existing row is merged, so null values in info keep what is stored; a new row takes
        // its values from the DBPublish constructor instead.
        if (dbPublish != null) {
            copyPublishFields(dbPublish, info);
        } else {
            dbPublish = new DBPublish(info, userId);
        }

        // 保存媒体文件
        new Delete().from(DBRemoteMediaFile.class)
                .where("related_uuid = ?", info.getUuid()).execute();

        // The delete above removed every media row for this uuid, so the list in info becomes the
        // whole stored set, and a null or empty list leaves the publish with no media rows.
        ArrayList<WZMediaFile> mediaFiles = info.getMediaFiles();
        if (mediaFiles != null && !mediaFiles.isEmpty()) {
            for (WZMediaFile mediaFile : mediaFiles) {
                DBRemoteMediaFile remoteMediaFile = new DBRemoteMediaFile(mediaFile);
                // The uuid is set by hand because the DBRemoteMediaFile constructor only receives
                // the media file.
                remoteMediaFile._related_uuid = info.getUuid();
                remoteMediaFile.save();
            }
        }

        // Runs after copyPublishFields, which may have updated or assigned _cover.
        dbPublish.saveCover();

        // 保存投票项
        new Delete().from(DBVoteOption.class)
                .where("publish_uuid = ?", info.getUuid()).execute();

        // Vote options use the same delete-then-insert pattern: the list in info becomes the full
        // stored set, and a null list clears it.
        ArrayList<WZVoteOption> voteOptions = info.getVoteOptions();
        if (voteOptions != null && !voteOptions.isEmpty()) {
            for (WZVoteOption voteOption : voteOptions) {
                DBVoteOption dbVoteOption = new DBVoteOption(voteOption, info.getUuid());
                dbVoteOption.save();
            }
        }

        // 最后保存Publish
        dbPublish.save();
    }

    /**
     * Batch form of savePublish for userId. Null or empty input returns at once, and authors are
     * not stored here. Media and vote-option rows are rewritten for each item immediately, outside
     * the transaction below.
     */
    public static void savePublishes(List<PublishInfo> publishInfos, long userId) {

        if (publishInfos == null || publishInfos.isEmpty()) {
            return;
        }

        ArrayList<DBPublish> dbPublishes = new ArrayList<DBPublish>();

        for (PublishInfo info : publishInfos) {

            DBPublish dbPublish = findDbPublish(info.getUuid(), userId);
            if (dbPublish != null) {
                copyPublishFields(dbPublish, info);
            } else {
                dbPublish = new DBPublish(info, userId);
            }

            // 保存媒体文件
            new Delete().from(DBRemoteMediaFile.class)
                    .where("related_uuid = ?", info.getUuid()).execute();

            ArrayList<WZMediaFile> mediaFiles = info.getMediaFiles();
            if (mediaFiles != null && !mediaFiles.isEmpty()) {
                for (WZMediaFile mediaFile : mediaFiles) {
                    DBRemoteMediaFile remoteMediaFile = new DBRemoteMediaFile(mediaFile);
                    remoteMediaFile._related_uuid = info.getUuid();
                    remoteMediaFile.save();
                }
            }

            dbPublish.saveCover();

            // 保存投票项
            new Delete().from(DBVoteOption.class).where("publish_uuid = ?", info.getUuid()).execute();

            ArrayList<WZVoteOption> voteOptions = info.getVoteOptions();
            if (voteOptions != null && !voteOptions.isEmpty()) {
                for (WZVoteOption voteOption : voteOptions) {
                    DBVoteOption dbVoteOption = new DBVoteOption(voteOption, info.getUuid());
                    dbVoteOption.save();
                }
            }

            // The row is held back until the children of every item are written, then saved in the
            // batch below.
            dbPublishes.add(dbPublish);
        }

        // 最后在一个事务中保存Publish
        ActiveAndroid.beginTransaction();
        // setTransactionSuccessful is reached only if every save returns normally. Otherwise
        // endTransaction in finally rolls back all publish rows of the batch, but the child rows
        // written above remain.
        try {
            for (DBPublish dbPublish : dbPublishes) {
                dbPublish.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Returns the publish with this content id for userId, with its children attached, or null
     * when none exists. If several rows match, executeSingle yields only one of them.
     */
    public static PublishInfo getPublishByContentId(long contentId, long userId) {

        DBPublish dbPublish = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId).and("content_id = ?", contentId)
                .executeSingle();
        if (dbPublish == null) {
            return null;
        }

        PublishInfo publishInfo = dbPublish.convertToPublishInfo();
        loadPublishChildren(publishInfo);

        return publishInfo;
    }

    /**
     * Same lookup as getPublishByContentId, matched on chat_group_id, which copyPublishFields
     * fills from an activity's chat group.
     */
    public static PublishInfo getPublishByChatGroupId(long chatGroupId, long userId) {

        DBPublish dbPublish = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId).and("chat_group_id = ?", chatGroupId)
                .executeSingle();
        if (dbPublish == null) {
            return null;
        }

        PublishInfo publishInfo = dbPublish.convertToPublishInfo();
        loadPublishChildren(publishInfo);

        return publishInfo;
    }

    /**
     * Returns the rows with status 1 for userId, oldest create_time first, each with its children
     * loaded. When nothing matches it returns null rather than an empty list, so callers must
     * check for null.
     */
    public static ArrayList<PublishInfo> getPendingPublishes(long userId) {

        List<DBPublish> dbPublishes = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId)
                .and("status == ?", 1)
                .orderBy("create_time ASC").execute();
        if (dbPublishes == null || dbPublishes.isEmpty()) {
            return null;
        }

        ArrayList<PublishInfo> publishInfoList = new ArrayList<PublishInfo>();
        for (DBPublish dbPublish : dbPublishes) {
            PublishInfo publishInfo = dbPublish.convertToPublishInfo();
            loadPublishChildren(publishInfo);
            publishInfoList.add(publishInfo);
        }

        return publishInfoList;
    }

    /**
     * Same as getPendingPublishes but for status 3, also oldest first and null when nothing
     * matches.
     */
    public static ArrayList<PublishInfo> getClosedPublishes(long userId) {

        List<DBPublish> dbPublishes = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId)
                .and("status == ?", 3)
                .orderBy("create_time ASC").execute();
        if (dbPublishes == null || dbPublishes.isEmpty()) {
            return null;
        }

        ArrayList<PublishInfo> publishInfoList = new ArrayList<PublishInfo>();
        for (DBPublish dbPublish : dbPublishes) {
            PublishInfo publishInfo = dbPublish.convertToPublishInfo();
            loadPublishChildren(publishInfo);
            publishInfoList.add(publishInfo);
        }

        return publishInfoList;
    }

    /**
     * Removes one row matching owner and content id, deleting its media and vote-option rows by
     * uuid before the row itself. When no row matches, it does nothing.
     */
    public static void deletePublishByContentId(long contentId, long userId) {

        DBPublish dbPublish = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId)
                .and("content_id = ?", contentId)
                .executeSingle();
        if (dbPublish != null) {
            new Delete().from(DBRemoteMediaFile.class)
                    .where("related_uuid = ?", dbPublish._uuid).execute();
            new Delete().from(DBVoteOption.class)
                    .where("publish_uuid = ?", dbPublish._uuid).execute();

            dbPublish.delete();
        }
    }

    /**
     * Returns the rows with status 4, newest create_time first, unlike the ascending order of the
     * pending and closed lists. Returns null when none match.
     */
    public static ArrayList<PublishInfo> getFinishedPublishes(long userId) {

        List<DBPublish> dbPublishes = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId)
                .and("status = ?", 4)
                .orderBy("create_time DESC").execute();
        if (dbPublishes == null || dbPublishes.isEmpty()) {
            return null;
        }

        ArrayList<PublishInfo> publishInfoList = new ArrayList<PublishInfo>();
        for (DBPublish dbPublish : dbPublishes) {
            PublishInfo publishInfo = dbPublish.convertToPublishInfo();
            loadPublishChildren(publishInfo);
            publishInfoList.add(publishInfo);
        }

        return publishInfoList;
    }

    /**
     * Deletes every status 4 row for userId together with its child rows, one publish at a time
     * and without a transaction.
     */
    public static void deleteFinishedPublishes(long userId) {

        List<DBPublish> dbPublishes = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId)
                .and("status = ?", 4)
                .execute();
        if (dbPublishes == null || dbPublishes.isEmpty()) {
            return ;
        }

        for (DBPublish dbPublish : dbPublishes) {
            new Delete().from(DBRemoteMediaFile.class)
                    .where("related_uuid = ?", dbPublish._uuid).execute();
            new Delete().from(DBVoteOption.class)
                    .where("publish_uuid = ?", dbPublish._uuid).execute();

            dbPublish.delete();
        }
    }

    /**
     * A publish is identified by owner and uuid together, so the same uuid under another userId is
     * a separate row. Returns null when no row matches.
     */
    private static DBPublish findDbPublish(String uuid, long userId) {
        DBPublish publish = new Select().from(DBPublish.class)
                .where("owner_id = ?", userId).and("uuid = ?", uuid)
                .executeSingle();
        return publish;
    }

    /**
     * Merges info into an existing row. Most fields keep their stored value when info holds null,
     * so a partial PublishInfo does not blank columns. The exceptions are _groups, which is always
     * rewritten, and the cover, whose absence deletes the media rows for this uuid.
     */
    private static void copyPublishFields(DBPublish dbPublish, PublishInfo info) {

        if (info.getIdObj() != null) {
            dbPublish._content_id = info.getId();
        }
        if (info.getStatusObj() != null) {
            dbPublish._status = info.getStatus();
        }
        if (info.getTitle() != null) {
            dbPublish._title = info.getTitle();
        }
        if (info.getTextContent() != null) {
            dbPublish._text_content = info.getTextContent();
        }
        if (info.getLikeCountObj() != null) {
            dbPublish._like_count = info.getLikeCountObj();
        }
        if (info.getCommentCountObj() != null) {
            dbPublish._comment_count = info.getCommentCountObj();
        }

        if (info.getLikeObj() != null) {
            dbPublish._liked = info.getLikeObj();
        }

        // 保存所分享的社区信息
        ArrayList<Long> shareGroups = info.getSharedGroups();
        // Group ids are joined with commas and no spaces. For example, [12, 34] gives "12" after
        // the first pass and "12,34" after the second, and index keeps the comma off the first id.
        // A null or empty list stores an empty string, so the groups are cleared rather than kept.
        if (shareGroups != null && shareGroups.size() > 0) {
            dbPublish._groups = "";
            int index = 0;
            for (Long groupId : shareGroups) {
                dbPublish._groups = dbPublish._groups + ((index > 0) ? "," : "") + groupId;
                index++;
            }
        } else {
            dbPublish._groups = "";
        }

        if (info.getCreateTime() != null) {
            dbPublish._create_time = info.getCreateTime();
        }

        if (info.getUpdateTime() != null) {
            dbPublish._update_time = info.getUpdateTime();
        }

        // The parent activity is stored as its Gson JSON text.
        if (info.getParentActivity() != null) {
            Gson gson = new Gson();
            dbPublish._related_activity_json = gson.toJson(info.getParentActivity());
        }

        if (info.getOnlyParticipatorVisible() != null) {
            dbPublish._only_participator_visible = info.isOnlyParticipatorVisible();
        }

        // 活动类型 (type 4)
        if ((info.getType() == 4)
                && (info.getActivityInfo() != null)) {
            // Activity columns change only when the type is 4 and activity info is present. For
            // any other type the stored activity columns stay as they are.
            ActivityInfo activityInfo = info.getActivityInfo();

            if (activityInfo.getApplyStatusObj() != null) {
                // The same apply status is also written to _activity_apply_status further down.
                dbPublish._activity_status = activityInfo.getApplyStatusObj();
            }
            if (activityInfo.getActivityType() != null) {
                dbPublish._activity_type = activityInfo.getActivityType();
            }
            if (activityInfo.getMaxCountObj() != null) {
                dbPublish._max_count = activityInfo.getMaxCount();
            }
            if (activityInfo.getJoinedCountObj() != null) {
                dbPublish._joined_count = activityInfo.getJoinedCount();
            }
            if (activityInfo.getStartTime() != null) {
                dbPublish._start_time = activityInfo.getStartTime();
            }
            if (activityInfo.getEndTime() != null) {
                dbPublish._end_time = activityInfo.getEndTime();
            }
            if (activityInfo.getJoinCode() != null) {
                dbPublish._join_code = activityInfo.getJoinCode();
            }
            if (activityInfo.getDeadline() != null) {
                dbPublish._deadline = activityInfo.getDeadline();
            }
            if (activityInfo.getAddress() != null) {
                dbPublish._address = activityInfo.getAddress();
            }
            if (activityInfo.getLatitude() != null) {
                dbPublish._latitude = activityInfo.getLatitude();
            }
            if (activityInfo.getLongitude() != null) {
                dbPublish._longitude = activityInfo.getLongitude();
            }
            if (activityInfo.getEmail() != null) {
                dbPublish._email = activityInfo.getEmail();
            }
            if (activityInfo.getAllowInvite() != null) {
                dbPublish._allow_invite = activityInfo.isAllowInvite();
            }
            if (activityInfo.getReview() != null) {
                dbPublish._review = activityInfo.isReview();
            }
            if (activityInfo.getJoined() != null) {
                dbPublish._joined = activityInfo.isJoined();
            }
            if (activityInfo.getApplyStatusObj() != null) {
                dbPublish._activity_apply_status = activityInfo.getApplyStatusObj();
            }
            if (activityInfo.getEnrollInfos() != null) {
                // The value stored comes from getEnrollInfoJsonStr; getEnrollInfos only decides
                // whether to store it.
                dbPublish._enroll_info = activityInfo.getEnrollInfoJsonStr();
            }
            if (activityInfo.getChatGroup() != null) {
                Gson gson = new Gson();
                dbPublish._chat_group = gson.toJson(activityInfo.getChatGroup());
                // getPublishByChatGroupId queries _chat_group_id, so it is refreshed together with
                // the chat group JSON.
                dbPublish._chat_group_id = activityInfo.getChatGroup().getIdObj();
            }
        }

        // 处理投票信息 (type 3)
        if (info.getType() == 3) {
            // Vote fields are merged only for type 3, matching loadPublishChildren, which loads
            // vote options only for that type.
            if (info.getVotedObj() != null) {
                dbPublish._voted = info.getVotedObj();
            }
            if (info.getMaxChoiceObj() != null) {
                dbPublish._max_choice = info.getMaxChoiceObj();
            }
            if (info.getVoteTypeObj() != null) {
                dbPublish._vote_type = info.getVoteTypeObj();
            }
            if (info.getIsRegisteredBallotObj() != null) {
                dbPublish._is_registered_ballot = info.getIsRegisteredBallotObj();
            }
        }

        // 处理封面图像
        if (info.getCover() == null) {
            // With no cover, every media row carrying this uuid is deleted. Both save methods then
            // delete those rows again and reinsert the media files from info.
            new Delete().from(DBRemoteMediaFile.class).where("related_uuid = ?", info.getUuid()).execute();
        } else {
            DBRemoteMediaFile remoteMediaFile = new DBRemoteMediaFile(info.getCover());
            // An existing cover object is updated in place through updateContent. Only when the
            // row has no cover is the new DBRemoteMediaFile assigned.
            if (dbPublish._cover != null) {
                dbPublish._cover.updateContent(remoteMediaFile);
            } else {
                dbPublish._cover = remoteMediaFile;
            }
        }
    }

    /**
     * Fills in the child lists of a PublishInfo that was just converted from a row. When a loader
     * returns null, the list is left as the conversion set it.
     */
    private static void loadPublishChildren(PublishInfo info) {

        // 装载媒体文件
        ArrayList<WZMediaFile> mediaFiles = loadMediaFiles(info.getUuid());
        if (mediaFiles != null) {
            info.setMediaFiles(mediaFiles);
        }

        // 装载投票项
        if (info.getType() == 3) {
            ArrayList<WZVoteOption> voteOptions = loadVoteOptions(info.getUuid());
            if (voteOptions != null) {
                info.setVoteOptions(voteOptions);
            }
        }
    }

    /**
     * Returns the media files linked by related_uuid, in query order, or null when there are none.
     */
    private static ArrayList<WZMediaFile> loadMediaFiles(String relateUUID) {

        List<DBRemoteMediaFile> dbRemoteMediaFiles = new Select().from(DBRemoteMediaFile.class)
                .where("related_uuid = ?", relateUUID).execute();
        if (dbRemoteMediaFiles == null || dbRemoteMediaFiles.isEmpty()) {
            return null;
        }

        ArrayList<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
        for (DBRemoteMediaFile dbRemoteMediaFile : dbRemoteMediaFiles) {
            mediaFiles.add(dbRemoteMediaFile.convertToWZMediaFile());
        }

        return mediaFiles;
    }

    /**
     * Returns the vote options stored under this publish uuid, or null when there are none.
     */
    private static ArrayList<WZVoteOption> loadVoteOptions(String publishUUID) {

        List<DBVoteOption> dbVoteOptions = new Select().from(DBVoteOption.class)
                .where("publish_uuid = ?", publishUUID).execute();
        if (dbVoteOptions == null || dbVoteOptions.isEmpty()) {
            return null;
        }

        ArrayList<WZVoteOption> voteOptions = new ArrayList<WZVoteOption>();
        for (DBVoteOption dbVoteOption : dbVoteOptions) {
            voteOptions.add(dbVoteOption.convertVoteOption());
        }

        return voteOptions;
    }
}
