/*
 * Callback that receives a newly arrived local chat message.
 */
package com.sysato.me.receiver;

import com.sysato.me.chat.message.LocalMessage;

public interface NewMessageListener {
    public void onNewMessage(LocalMessage message);
}
