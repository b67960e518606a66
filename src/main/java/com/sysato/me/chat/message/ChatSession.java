/*
 * Holds the in-memory message list for one chat between a user and either a single user or a
 * group. Thread-level queries and deletions go to MessageDao, keyed by the user id, the target's
 * id and a target type. The constructor resolves the target through UserInfoDao or GroupDao and
 * falls back to a placeholder when nothing is stored. Index 0 is treated as the oldest entry:
 * loadHistory inserts earlier pages in front and addMessage appends at the end, with changes
 * guarded by locking the list itself.
 */
package com.sysato.me.chat.message;

import com.sysato.me.dao.GroupDao;
import com.sysato.me.dao.MessageDao;
import com.sysato.me.dao.UserInfoDao;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatSession {

    private long id;
    /**
     * Set by loadHistory: true when the last page came back full, false once a page returns fewer
     * rows than requested.
     */
    private boolean hasMore = true;
    /**
     * Raw type passed to the constructor; 0 selects a user target and any other value a group.
     */
    private int targetType;
    /**
     * Also serves as its own lock for adds, removals and searches.
     */
    private ArrayList<LocalMessage> messages = new ArrayList<LocalMessage>();
    private ChatTarget target;

    public ChatSession(long userId, long targetId, int targetType) {
        this.id = userId;
        this.targetType = targetType;

        // The placeholders keep target non-null and keep the requested id, so later target.getId()
        // calls need no null checks.
        if (targetType == 0) {
            UserInfo user = UserInfoDao.getUserInfo(targetId);
            if (user == null) {
                user = new UserInfo();
                user.setUserId(targetId);
                user.setNickName("Friend");
            }
            this.target = new UserCardContent(user);
        } else {
            GroupInfo group = GroupDao.loadGroup(targetId, userId);
            if (group == null) {
                group = new GroupInfo();
                group.setId(targetId);
                group.setName("Group");
            }
            this.target = new GroupTarget(group);
        }
    }

    public boolean isGroup() {
        return this.target instanceof GroupTarget;
    }

    /**
     * Derived from the target's class, so any nonzero constructor type reads back as 1.
     */
    public int getTargetType() {
        return this.target instanceof GroupTarget ? 1 : 0;
    }

    public ChatTarget getTarget() {
        return target;
    }

    public int getMessageCount() {
        return messages.size();
    }

    /**
     * An index at or past the end yields null; a negative index is passed on to ArrayList.get,
     * which throws.
     */
    public LocalMessage getMessage(int index) {
        if (messages.size() <= index) {
            return null;
        } else {
            return messages.get(index);
        }
    }

    public LocalMessage getLatestMessage() {
        return MessageDao.loadUnsentMessage(id, target.getId(), targetType);
    }

    public void clearHistory() {
        MessageDao.deleteUnsentMessages(id, target.getId(), targetType);
    }

    public int getUnreadCount() {
        return MessageDao.countFailedMessagesInThread(id, target.getId(), getTargetType());
    }

    public LocalMessage getLastMessage() {
        return MessageDao.loadLatestMessage(id, target.getId(), targetType);
    }

    public void addMessage(LocalMessage message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    /**
     * Pages backward, returning the number of rows inserted. The send time of the entry at index 0
     * is the cursor, and it is null when the list is empty. Returned rows go in ahead of the
     * current ones. With count 20, a page of 20 leaves hasMore true and a page of 12 sets it
     * false. A count below 1 loads nothing and leaves hasMore unchanged.
     */
    public int loadHistory(int count) {
        int loaded = 0;

        if (count < 1) {
            loaded = 0;
        } else {
            String sendTime = null;
            if (!messages.isEmpty()) {
                sendTime = messages.get(0).getSendTime();
            }

            ArrayList<LocalMessage> history = MessageDao.loadMessageHistory(id, target.getId(), getTargetType(), count, sendTime);
            if (history != null && !history.isEmpty()) {
                loaded = history.size();
                synchronized (messages) {
                    messages.addAll(0, history);
                }
            }

            if (loaded == count) {
                hasMore = true;
            } else {
                hasMore = false;
            }
        }

        return loaded;
    }

    public void clearMessages() {
        messages.clear();
    }

    /**
     * Filters the in-memory list against the ids, then deletes the same ids in MessageDao for this
     * user; null or empty input does nothing, not even the database delete.
     */
    public void removeMessages(List<String> messageIds) {
        if (messageIds == null || messageIds.size() == 0) {
            return;
        }

        // Used as a set so each message is checked in constant time; duplicate ids collapse into
        // one key.
        HashMap<String, String> idMap = new HashMap<String, String>();
        for (String messageId : messageIds) {
            idMap.put(messageId, messageId);
        }

        // Rebuilding inside the lock means synchronized readers never see a half-filtered list.
        ArrayList<LocalMessage> keepedMessages = new ArrayList<LocalMessage>();
        synchronized (messages) {
            for (LocalMessage message : messages) {
                if (!idMap.containsKey(message.getMsgId())) {
                    keepedMessages.add(message);
                }
            }
            messages.clear();
            messages.addAll(keepedMessages);
        }

        MessageDao.deleteMessagesByIds(messageIds, id);
    }

    /**
     * Removes only the first in-memory entry with this id, but the database delete is issued for
     * the id whether or not it was found.
     */
    public void removeMessage(String messageId) {
        if (messageId == null) {
            return;
        }
        synchronized (messages) {
            for (LocalMessage message : messages) {
                if (message.getMsgId().equals(messageId)) {
                    messages.remove(message);
                    // Breaking right after remove ends the for-each before its iterator can throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(messageId);
        MessageDao.deleteMessagesByIds(list, id);
    }

    /**
     * Linear scan under the lock; a null id matches nothing.
     */
    public boolean hasMessage(String messageId) {
        boolean result = false;
        synchronized (messages) {
            for (LocalMessage message : messages) {
                if (message.getMsgId().equals(messageId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
