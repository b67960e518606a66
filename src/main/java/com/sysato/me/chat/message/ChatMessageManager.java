/*
 * Manages one user's chat messages: stores outgoing and incoming messages through MessageDao and
 * reports changes through EventBus events, listener callbacks and an ordered broadcast. Outgoing
 * messages from the user are saved first, then a MessageSender runnable is posted to the inherited
 * handler, and its callback re-saves the record and posts a status event. Incoming messages reach
 * onNewMessage from PushReceiver's listener hook or from the pending-message load, and are handled
 * on the handler. There, ids already stored are skipped, loads of missing sender, group or
 * activity details are started, and the message is saved. getInstance calls start with the
 * application context before returning a new instance; instances built directly with the
 * constructor are not started.
 */
package com.sysato.me.chat.message;

import android.content.Intent;

import com.sysato.me.account.AccountManager;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.MessageDao;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.receiver.NewMessageListener;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.MessageDispatcher;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 消息管理者
 */
public class ChatMessageManager extends MessageDispatcher implements NewMessageListener {
    private static final String TAG                    = ChatMessageManager.class.getSimpleName();

    /**
     * Created as a MessageFactory in the constructor and handed out through its MessageConverter
     * base type.
     */
    private MessageConverter    messageFactory;

    /**
     * Built lazily by getInstance; resetInstance clears it so the next call builds one for
     * whatever user id AccountManager reports at that time.
     */
    private static ChatMessageManager instance             = null;

    /**
     * Set from the current user id by getInstance; every MessageDao call in this class passes it
     * along.
     */
    private long                conversationId;

    public static ChatMessageManager getInstance() {
        // The first call, and the first call after resetInstance, reads the user id and starts the
        // dispatcher.
        if (instance == null) {
            instance = new ChatMessageManager(AccountManager.getInstance().getUserId());
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public ChatMessageManager(long conversationId) {
        this.conversationId = conversationId;
        this.messageFactory = new MessageFactory();

        // Points PushReceiver's listener at this object, so pushed messages go to the most
        // recently constructed instance's onNewMessage.
        PushReceiver.setMessageListener(this);
    }

    /**
     * 获取消息工厂对象
     */
    public MessageConverter getMessageFactory() {
        return messageFactory;
    }

    public ChatSession createThreadItem(int type, long threadId) {
        // Type follows the chat type values used in this class: 0 for a private thread and 1 for a
        // group thread, as getThreadItems shows.
        return new ChatSession(conversationId, threadId, type);
    }

    public void setReadStatus(long threadId, boolean isRead) {
        // The flag reaches MessageDao as 1 for true and 0 for false.
        MessageDao.markFailedMessagesResolved(threadId, conversationId, isRead ? 1 : 0);
    }

    /**
     * 清空对应会话的所有信息记录
     */
    public void clearThread(long threadId) {

        // The last argument 1 is what sets this apart from resetThread, which passes 0. The same
        // value is sent as event.index so that listeners can tell the two apart.
        MessageDao.deleteMessages(conversationId, threadId, 1);

        MessageNotifier.cancelNotification(context, threadId);

        MessageEvent event = new MessageEvent();
        event.type = MessageEvent.EventType.MSG_THREAD_CLEARD;
        event.index = 1;
        // The thread id travels in the event's timestamp field.
        event.timestamp = threadId;

        EventBus.getDefault().post(event);
    }

    /**
     * 清空对应会话的所有信息记录
     */
    public void resetThread(long threadId) {

        MessageDao.deleteMessages(conversationId, threadId, 0);

        MessageNotifier.cancelNotification(context, threadId);

        MessageEvent event = new MessageEvent();
        event.type = MessageEvent.EventType.MSG_THREAD_CLEARD;
        event.index = 0;
        event.timestamp = threadId;

        EventBus.getDefault().post(event);
    }

    public ArrayList<ChatSession> getThreadItems() {
        // Builds one session per row of the latest-message-per-thread query. It returns null, not
        // an empty list, when there are no rows.
        ArrayList<LocalMessage> messages = MessageDao.loadLatestMessagePerThread(conversationId);
        if (messages != null && messages.size() > 0) {
            ArrayList<ChatSession> threadItems = new ArrayList<ChatSession>();

            for (LocalMessage message : messages) {
                ChatSession item;

                if (message.isGroupChat()) {
                    item = new ChatSession(conversationId, message.getGroupId(), 1);
                } else {
                    // For a private row the thread is keyed by a user id: the sender's id when
                    // isSent() holds (status 4 or 5), otherwise the receiver id. Group rows use
                    // the group id with type 1.
                    long threadId = message.isSent() ? message.getSender().getUserId() : message.getReceiverId();
                    item = new ChatSession(conversationId, threadId, 0);
                }

                threadItems.add(item);
            }

            return threadItems;
        }

        return null;
    }

    public int getUnreadCount() {
        return MessageDao.countFailedMessages(conversationId);
    }

    public int getUnreadCountOf(long threadId) {
        return MessageDao.countFailedMessagesInThread(conversationId, threadId, 1);
    }

    /**
     * 发送私聊消息
     * */
    public void sendPrivateMessage(long userId, LocalMessage message) {
        // Only stores the message, with status 0 and chat type 0. Unlike
        // sendPrivateMessageFromUser, it sets no sender and starts no send task.
        if (message == null) {
            throw new NullPointerException("Can not send null message.");
        }

        message.setStatus(0);
        message.setChatType(0);
        message.setReceiverId(userId);

        MessageDao.saveMessage(message, conversationId);
    }

    /**
     * 发送群聊消息
     * 
     * @param message 群聊消息对象
     * @param groupId 群聊id
     */
    public void sendGroupMessage(long groupId, LocalMessage message) {
        if (message == null) {
            throw new NullPointerException("Can not send null message.");
        }

        // A group message carries the group id both as its receiver id and as its group id, with
        // chat type 1.
        message.setStatus(0);
        message.setChatType(1);
        message.setReceiverId(groupId);
        message.setGroupId(groupId);

        MessageDao.saveMessage(message, conversationId);
    }

    /**
     * 用户图文搭配发送私聊消息
     * */
    public boolean sendPrivateMessageFromUser(long userId, LocalMessage message) {
        if (message == null) {
            throw new NullPointerException("Can not send null message.");
        }

        // Returns false without touching the message when there is no current user. Otherwise it
        // stamps that user as sender and hands the message to deliverMessage, so true means the
        // send was queued, not that it was delivered.
        if (AccountManager.getInstance() == null || AccountManager.getInstance().getCurrentUser() == null) {
            return false;
        }

        message.setSender(AccountManager.getInstance().getCurrentUser());
        message.setChatType(0);
        message.setReceiverId(userId);

        deliverMessage(message);

        return true;
    }

    /**
     * 发送群聊消息
     * 
     * @param message 群聊消息对象
     * @param groupId 群聊id
     */
    public boolean sendGroupMessageFromUser(long groupId, LocalMessage message) {

        // Same rules as sendPrivateMessageFromUser, except that the group id is written to both
        // the receiver id and the group id, with chat type 1.
        if (message == null) {
            throw new NullPointerException("Can not send null message.");
        }

        if (AccountManager.getInstance() == null || AccountManager.getInstance().getCurrentUser() == null) {
            return false;
        }

        message.setSender(AccountManager.getInstance().getCurrentUser());
        message.setChatType(1);
        message.setReceiverId(groupId);
        message.setGroupId(groupId);

        deliverMessage(message);

        return true;
    }

    private void deliverMessage(final LocalMessage message) {
        // Saving with status 1 before the send task runs means the record exists while the send is
        // pending. The callback later overwrites it through the same saveMessage call.
        message.setStatus(1);
        MessageDao.saveMessage(message, conversationId);

        MessageSender.SendCallback callback = new MessageSender.SendCallback() {

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onMessage(LocalMessage message) {
                LogManager.info(TAG, "sendMessage: onSuccess");

                // 修改会话记录
                MessageDao.saveMessage(message, conversationId);

                // The event carries the chat type in index, the receiver id in timestamp and the
                // message id in content, which is enough to locate the one changed row.
                MessageEvent event = new MessageEvent();
                event.type = MessageEvent.EventType.MSG_STATUS_CHANGED;
                event.index = message.getChatTypeValue();
                event.timestamp = message.getReceiverId();
                event.content = message.getMsgId();

                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.info(TAG, "sendMessage: onFailed  -- " + errorCode);

                // 修改会话记录
                message.setStatus(2);
                // The queued message is re-saved with status 2, so the stored row no longer holds
                // status 1.
                MessageDao.saveMessage(message, conversationId);

                MessageEvent event = new MessageEvent();
                event.type = MessageEvent.EventType.MSG_STATUS_CHANGED;
                event.index = message.getChatTypeValue();
                event.timestamp = message.getReceiverId();
                event.content = message.getMsgId();

                EventBus.getDefault().post(event);
            }
        };

        MessageSender sender = MessageSender.createSend(context, message, callback);

        handler.post(sender);
    }

    /**
     * 仅在登录时加载消息，并逐条作为新消息处理。
     * */
    public void resendPendingMessages() {
        // Does nothing unless logged in. Otherwise it posts a load task whose list callback posts
        // the result back onto the handler before processing it.
        if (AccountManager.getInstance().isLoggedIn()) {
            MessageSender.ListCallback callback = new MessageSender.ListCallback() {

                @Override
                public void onComplete() {
                }

                @Override
                public void onList(final ArrayList<LocalMessage> messages) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            resendMessages(messages);
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                }
            };

            MessageSender sender = MessageSender.createLoad(context, callback);

            handler.post(sender);
        }
    }

    private void resendMessages(ArrayList<LocalMessage> messages) {
        // A non-empty batch starts another load before this batch is processed, so loading repeats
        // until a load returns an empty list. Each message then goes through onNewMessage, which
        // ignores ids that are already stored.
        if (!messages.isEmpty()) {
            resendPendingMessages();
        }

        for (LocalMessage message : messages) {
            onNewMessage(message);
        }
    }

    /**
     * 重试发送消息
     */
    public void retryMessage(final LocalMessage message) {
        // Unlike deliverMessage, this uses a store task and does not change the local status. It
        // reports through notifyListeners with 200001 on success and 200002 on failure, instead of
        // through EventBus.
        MessageSender.SendCallback callback = new MessageSender.SendCallback() {

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onMessage(LocalMessage message) {
                // 修改会话记录
                MessageDao.saveMessage(message, conversationId);

                notifyListeners(200001, message);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(200002, message);
            }
        };

        MessageSender sender = MessageSender.createStore(context, message, callback);
        handler.post(sender);
    }

    public LocalMessage getMessageById(String messageId) {
        // Returns null when this user has no stored message with that id; onNewMessage relies on
        // this to detect duplicates.
        return MessageDao.loadMessage(conversationId, messageId);
    }

    @Override
    public void onNewMessage(final LocalMessage message) {
        // All work is posted to the handler. A message whose id is already stored is dropped, with
        // no save and no broadcast.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (MessageDao.loadMessage(conversationId, message.getMsgId()) == null) {
                    if (message.getChatTypeValue() == 0) {
                        UserInfo senderInfo = message.getSender();

                        if (senderInfo != null) {
                            // A private message whose sender id equals its receiver id is dropped
                            // without being saved.
                            if (senderInfo.getUserId() == message.getReceiverId()) {
                                return;
                            }

                            UserInfo userInfo = FriendManager.getInstance().getUserInfo(senderInfo.getUserId());
                            // An unknown sender starts a profile fetch, but the message is saved
                            // below without waiting for that fetch.
                            if (userInfo == null) {
                                AccountManager.getInstance().fetchUserInfo(senderInfo.getUserId());
                            }
                        }
                    } else if (message.getChatTypeValue() == 1) {
                        GroupInfo groupInfo = GroupManager.getInstance().getGroup(message.getGroupId());
                        // An unknown group starts both a group fetch and an activity-detail load.
                        // A known activity group loads details only when no local publish exists
                        // for it.
                        if (groupInfo == null) {
                            GroupManager.getInstance().fetchGroupInfo(message.getGroupId());
                            PublishManager.getInstance().loadActivityDetailByGroup(message.getGroupId());
                        } else if (groupInfo.getType() == GroupInfo.GroupType.ACTIVITY) {
                            if (PublishManager.getInstance().getLocalPublish(message.getGroupId()) == null) {
                                PublishManager.getInstance().loadActivityDetailByGroup(message.getGroupId());
                            }
                        }
                    }

                    // Opened red-packet and group-event messages get status 5 and all others get
                    // status 4. Both values make isSent() return true.
                    if (message.isRedPacketOpened() || message.isGroupEvent()) {
                        message.setStatus(5);
                    } else {
                        message.setStatus(4);
                    }
                    
                    MessageDao.saveMessage(message, conversationId);

                    // Ordered broadcast that carries only the new message's id as an extra.
                    Intent intent = new Intent("com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET");
                    intent.putExtra("new_message_id", message.getMsgId());
                    context.sendOrderedBroadcast(intent, null);
                }
            }
        });
    }
}
