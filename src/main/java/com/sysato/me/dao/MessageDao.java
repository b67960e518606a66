/*
 * Persists chat messages per account through ActiveAndroid and rebuilds LocalMessage objects from
 * them. A message row is keyed by message id and owner id. Its media, if any, lives in a separate
 * DBRemoteMediaFile row whose related_uuid equals the message id, and the save and delete-by-id
 * paths handle both rows together. Every load converts the row with convertToWzMessage and passes
 * the result through fillMessage. fillMessage swaps in the stored sender profile and, when the
 * content is null, rebuilds it from the media row. A thread is identified by a thread id together
 * with an integer type.
 */
package com.sysato.me.dao;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.sysato.me.chat.message.ImageMessage;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MediaMessage;
import com.sysato.me.chat.message.UnknownContent;
import com.sysato.me.chat.message.VoiceMessage;
import com.sysato.me.model.persistence.DBMessage;
import com.sysato.me.model.persistence.DBRemoteMediaFile;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;

import java.util.ArrayList;
import java.util.List;

public class MessageDao {

    private static final String TAG = MessageDao.class.getSimpleName();

    /**
     * For a row that already exists, only the send time and status are updated through
     * copyMessage, and every other stored field stays as it was.
     */
    public static void saveMessage(LocalMessage newMessage, long ownerId) {
        UserInfoDao.saveUserInfo(newMessage.getSender());

        DBMessage message = findMessage(newMessage.getMsgId(), ownerId);
        if (message != null) {
            copyMessage(message, newMessage);
        } else {
            message = new DBMessage(newMessage, ownerId);
        }

        // Any earlier media row for this message id is removed first, so saving the same message
        // twice leaves at most one media row. Content that is not media leaves none. This delete
        // matches on the message id only, not on the owner.
        new Delete().from(DBRemoteMediaFile.class)
                .where("related_uuid = ?", newMessage.getMsgId())
                .execute();
        if (newMessage.getContent() instanceof MediaMessage) {
            DBRemoteMediaFile remoteMediaFile = new DBRemoteMediaFile(((MediaMessage) newMessage.getContent()).getMedia());
            remoteMediaFile._related_uuid = newMessage.getMsgId();
            remoteMediaFile.save();
        }

        message.save();
    }

    /**
     * Removes message rows only. Media rows linked by related_uuid remain, whereas
     * deleteMessagesByIds removes both.
     */
    public static void deleteMessages(long ownerId, long threadId, int type) {
        new Delete().from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .and("type = ?", type)
                .and("thread_id = ?", threadId)
                .execute();
    }

    /**
     * Matches the same status 0 that loadUnsentMessage reads, limited to one thread and type.
     */
    public static void deleteUnsentMessages(long ownerId, long threadId, int type) {
        new Delete().from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .and("type = ?", type)
                .and("thread_id = ?", threadId)
                .and("status = ?", 0)
                .execute();
    }

    public static LocalMessage loadMessage(long ownerId, String msgId) {
        DBMessage dbMsg = findMessage(msgId, ownerId);
        if (dbMsg == null)
            return null;

        LocalMessage message = dbMsg.convertToWzMessage();
        fillMessage(message);

        return message;
    }

    /**
     * executeSingle with no ordering returns one of the matching status-0 rows if several exist.
     */
    public static LocalMessage loadUnsentMessage(long ownerId, long threadId, int type) {
        DBMessage dbMsg = new Select().from(DBMessage.class)
                .where("thread_id = ?", threadId)
                .and("type = ?", type)
                .and("owner_id = ?", ownerId)
                .and("status = ?", 0)
                .executeSingle();
        if (dbMsg == null)
            return null;

        LocalMessage message = dbMsg.convertToWzMessage();
        fillMessage(message);

        return message;
    }

    /**
     * The count is taken by loading every matching row and using the list size. A null list counts
     * as 0.
     */
    public static int countFailedMessages(long ownerId) {
        List<DBMessage> messages = new Select().from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .and("status = ?", 4)
                .execute();

        return (messages == null) ? 0 : messages.size();
    }

    public static int countFailedMessagesInThread(long ownerId, long threadId, int type) {
        List<DBMessage> messages = new Select().from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .and("thread_id = ?", threadId)
                .and("type = ?", type)
                .and("status = ?", 4)
                .execute();

        return (messages == null) ? 0 : messages.size();
    }

    /**
     * Sorting on send_time descending and taking one row yields the message with the greatest send
     * time in the thread.
     */
    public static LocalMessage loadLatestMessage(long ownerId, long threadId, int type) {
        DBMessage dbMessage = new Select().from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .and("thread_id = ?", threadId)
                .and("type = ?", type)
                .orderBy("send_time DESC")
                .executeSingle();
        if (dbMessage == null)
            return null;

        LocalMessage message = dbMessage.convertToWzMessage();
        fillMessage(message);

        return message;
    }

    /**
     * Reads one page going back in time. An empty or null beforeTime starts from the newest
     * message; otherwise only rows strictly earlier than beforeTime qualify. At most max rows are
     * fetched, newest first.
     */
    public static ArrayList<LocalMessage> loadMessageHistory(long ownerId, long threadId, int type, int max, String beforeTime) {
        List<DBMessage> dbMessages;
        if (TextUtils.isEmpty(beforeTime)) {
            dbMessages = new Select().from(DBMessage.class)
                    .where("owner_id = ?", ownerId)
                    .where("thread_id = ?", threadId)
                    .and("type = ?", type)
                    .orderBy("send_time DESC")
                    .limit(max)
                    .execute();
        } else {
            dbMessages = new Select().from(DBMessage.class)
                    .where("owner_id = ?", ownerId)
                    .where("thread_id = ?", threadId)
                    .and("type = ?", type)
                    .and("send_time < ?", beforeTime)
                    .orderBy("send_time DESC")
                    .limit(max)
                    .execute();
        }

        // No rows, for example past the oldest page, gives null rather than an empty list.
        if (dbMessages == null || dbMessages.isEmpty())
            return null;

        ArrayList<LocalMessage> messages = new ArrayList<LocalMessage>();
        for (DBMessage dbMsg : dbMessages) {
            LocalMessage message = dbMsg.convertToWzMessage();
            fillMessage(message);
            // Inserting at index 0 reverses the newest-first query into oldest-first order. For
            // example, rows fetched with send times 3, 2, 1 produce the list 1, 2, 3.
            messages.add(0, message);
        }

        return messages;
    }

    /**
     * Groups the owner's rows by thread_id, with MAX(send_time) selected so that SQLite takes the
     * other columns from each thread's latest row. The result is one message per thread.
     */
    public static ArrayList<LocalMessage> loadLatestMessagePerThread(long ownerId) {
        List<DBMessage> dbMessages = new Select("*", "MAX(send_time)").from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .orderBy("send_time DESC")
                .groupBy("thread_id")
                .execute();
        if (dbMessages == null || dbMessages.isEmpty())
            return null;

        ArrayList<LocalMessage> messages = new ArrayList<LocalMessage>();
        for (DBMessage dbMsg : dbMessages) {
            LocalMessage message = dbMsg.convertToWzMessage();
            fillMessage(message);
            messages.add(message);
        }

        return messages;
    }

    /**
     * Moves each matching row from status 4 to status 5 with its own save call. No transaction
     * wraps the loop.
     */
    public static void markFailedMessagesResolved(long threadId, long ownerId, int type) {
        List<DBMessage> messages = new Select().from(DBMessage.class)
                .where("owner_id = ?", ownerId)
                .and("thread_id = ?", threadId)
                .and("type = ?", type)
                .and("status = ?", 4)
                .execute();
        if (messages != null) {
            for (DBMessage msg : messages) {
                msg._status = 5;
                msg.save();
            }
        }
    }

    /**
     * Both deletes for each id run inside one transaction. If any of them throws, nothing in the
     * list is removed. The media delete matches on the message id alone, while the message delete
     * also matches the owner.
     */
    public static void deleteMessagesByIds(List<String> messageIds, long ownerId) {
        ActiveAndroid.beginTransaction();
        try {
            for (String msgId : messageIds) {
                new Delete().from(DBRemoteMediaFile.class)
                        .where("related_uuid = ?", msgId)
                        .execute();

                new Delete().from(DBMessage.class)
                        .where("msg_id = ?", msgId)
                        .and("owner_id = ?", ownerId)
                        .execute();
            }

            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    private static DBMessage findMessage(String msgId, long ownerId) {
        DBMessage message = new Select().from(DBMessage.class)
                .where("msg_id = ?", msgId)
                .and("owner_id = ?", ownerId)
                .executeSingle();

        return message;
    }

    /**
     * Only the send time and status are ever changed on an existing row. Each is skipped when the
     * incoming value is null.
     */
    private static void copyMessage(DBMessage dbMessage, LocalMessage newMessage) {
        if (newMessage.getSendTime() != null)
            dbMessage._send_time = newMessage.getSendTime();
        if (newMessage.getStatus() != null)
            dbMessage._status = newMessage.getStatusValue();
    }

    /**
     * Returns null when no media row is linked to the id. Otherwise the row is converted to a
     * WZMediaFile.
     */
    private static WZMediaFile findMediaFile(String relatedUuid) {
        DBRemoteMediaFile dbRemoteMediaFile;

        dbRemoteMediaFile = (DBRemoteMediaFile) new Select().from(DBRemoteMediaFile.class)
                .where("related_uuid = ?", relatedUuid)
                .executeSingle();

        return (dbRemoteMediaFile == null) ? null : dbRemoteMediaFile.convertToWZMediaFile();
    }

    /**
     * The message must carry a sender with a user id. The stored profile replaces that sender only
     * when one is found.
     */
    private static void fillMessage(LocalMessage message) {
        UserInfo userInfo = UserInfoDao.getUserInfo(message.getSender().getUserId());
        if (userInfo != null)
            message.setSender(userInfo);

        // Rebuild missing content from the media file stored under the message id
        if (message.getContent() == null) {
            WZMediaFile mediaFile = findMediaFile(message.getMsgId());
            if (mediaFile != null && message.getContentType() == LocalMessage.ContentType.AUDIO) {
                message.setContent(new ImageMessage(mediaFile));
            } else if (mediaFile != null && message.getContentType() == LocalMessage.ContentType.IMAGE) {
                message.setContent(new VoiceMessage(mediaFile));
            }

            // Without a media row, or with a content type that neither branch above handles, the
            // content becomes UnknownContent. Loaded messages therefore never have null content.
            if (message.getContent() == null) {
                message.setContent(new UnknownContent());
            }
        }
    }
}
