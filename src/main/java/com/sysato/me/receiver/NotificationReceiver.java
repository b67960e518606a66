/*
 * Receives app broadcasts and acts on two actions: an account error, which may clear the session
 * and show a conflict notification, and a new chat message, which is looked up by id and shown
 * through MessageNotifier. The action of every broadcast is logged first, and any other action
 * stops there.
 */
package com.sysato.me.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sysato.me.account.AccountManager;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MessageNotifier;
import com.sysato.me.util.NotificationHelper;
import com.sysato.me.util.log.LogManager;

public class NotificationReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogManager.info(TAG, "onReceive action: " + action);

        if ( action.equals("com.sysato.me.broadcast.Account.ACCOUNT_ERROR") ) {
            handleAccountError(context, intent);
        } else if ( action.equals("com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET") ) {
            handleNewMessage(context, intent);
        }
    }

    private void handleAccountError(Context context, Intent intent) {
        // A missing extra defaults to 401, which never matches the conflict code, so such
        // broadcasts do nothing here.
        int errorCode = intent.getIntExtra("account_error_code", 401);
        // 10000006: the account is in conflict with another session
        if ( errorCode == 10000006 ) {
            LogManager.info(TAG, "Account conflict");
            // Session data is cleared before the notification is posted, so the local session is
            // already gone by the time the notification appears.
            AccountManager.getInstance().clearSessionData();
            NotificationHelper.showAccountConflictNotification(context);
        }
    }

    private void handleNewMessage( Context context, Intent intent ) {
        LogManager.info(TAG, "New message------ ");
        String messageId = intent.getStringExtra("new_message_id");
        LocalMessage localMessage = ChatMessageManager.getInstance().getMessageById(messageId);
        // The id may not resolve to a stored message; in that case no notification is shown.
        if ( localMessage != null ) {
            LogManager.info(TAG, "New message: " + localMessage.getMsgId());
            MessageNotifier notifier = new MessageNotifier(context, localMessage);
            notifier.show();
        }
    }
}
