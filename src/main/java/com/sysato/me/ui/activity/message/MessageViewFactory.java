/*
 * Maps a chat message to a view category and builds the matching message view. getMessageType
 * tests the class of the message content and, for most kinds, also checks isSent(). It returns
 * UNSUPPORT when the message or its content is null, or when the content class is not listed.
 * createMessageView turns a category into a new BaseMessageView subclass, and the caller then
 * binds a message with setMessage.
 */
package com.sysato.me.ui.activity.message;

import android.content.Context;

import com.sysato.me.chat.message.EmojiMessage;
import com.sysato.me.chat.message.GroupEventMessage;
import com.sysato.me.chat.message.ImageMessage;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MessageContent;
import com.sysato.me.chat.message.OpenedRedPacketContent;
import com.sysato.me.chat.message.PublishContent;
import com.sysato.me.chat.message.RedPacketContent;
import com.sysato.me.chat.message.RedPacketContent2;
import com.sysato.me.chat.message.ShareGroupContent;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.chat.message.VoiceMessage;

public class MessageViewFactory {

    /**
     * Each constant names one layout variant. The two share constants on each side build the same
     * view class, which then tells a publish share from a group share by its content.
     */
    public static enum MessageType {
        UNSUPPORT,
        RECEIVED_TEXT,
        RECEIVED_IMAGE,
        RECEIVED_VOICE,
        RECEIVED_SHARE_PUBLISH,
        RECEIVED_SHARE_GROUP,
        RECEIVED_EMOJI,
        RECEIVED_BONUS,

        SEND_TEXT,
        SEND_IMAGE,
        SEND_VOICE,
        SEND_SHARE_PUBLISH,
        SEND_SHARE_GROUP,
        SEND_EMOJI,
        SEND_BONUS,

        GROUP_EVENT,
        BONUS_EVENT,
    }
    
    /**
     * The checks run in order and the first match wins. Bonus events and group events have no
     * side, so each gets a single constant.
     */
    public static MessageType getMessageType(LocalMessage message) {
        MessageType type = MessageType.UNSUPPORT;

        if (message != null && message.getContent() != null) {
            MessageContent content = message.getContent();

            if (content instanceof TextContent) {
                type = (message.isSent() ? MessageType.RECEIVED_TEXT : MessageType.SEND_TEXT);
            } else if (content instanceof VoiceMessage) {
                type = (message.isSent() ? MessageType.RECEIVED_IMAGE : MessageType.SEND_IMAGE);
            } else if (content instanceof EmojiMessage) {
                type = (message.isSent() ? MessageType.RECEIVED_EMOJI : MessageType.SEND_EMOJI);
            } else if (content instanceof ImageMessage) {
                type = (message.isSent() ? MessageType.RECEIVED_VOICE : MessageType.SEND_VOICE);
            } else if (content instanceof RedPacketContent || content instanceof RedPacketContent2) {
                type = (message.isSent() ? MessageType.RECEIVED_BONUS : MessageType.SEND_BONUS);
            } else if (content instanceof OpenedRedPacketContent) {
                type = MessageType.BONUS_EVENT;
            } else if (content instanceof GroupEventMessage) {
                type = MessageType.GROUP_EVENT;
            } else if (content instanceof ShareGroupContent) {
                type = (message.isSent() ? MessageType.RECEIVED_SHARE_GROUP : MessageType.SEND_SHARE_GROUP);
            } else if (content instanceof PublishContent) {
                type = (message.isSent() ? MessageType.RECEIVED_SHARE_PUBLISH : MessageType.SEND_SHARE_PUBLISH);
            }
           
        }

        return type;
    }

    /**
     * Each call builds a new view, so the context must be an Activity or the view constructor
     * throws. The event views take only the context and have no side.
     */
    public static BaseMessageView createMessageView(Context context, MessageType type) {
        BaseMessageView messageView = null;

        switch (type) {
            case RECEIVED_TEXT:
                messageView = new TextMessageView(context, true);
                break;
            case RECEIVED_IMAGE:
                messageView = new ImageMessageView(context, true);
                break;
            case RECEIVED_VOICE:
                messageView = new VoiceMessageView(context, true);
                break;
            case RECEIVED_SHARE_GROUP:
            case RECEIVED_SHARE_PUBLISH:
                messageView = new ShareMessageView(context, true);
                break;
            case RECEIVED_EMOJI:
                messageView = new EmojiMessageView(context, true);
                break;
            case RECEIVED_BONUS:
                messageView = new BonusMessageView(context, true);
                break;
            case SEND_TEXT:
                messageView = new TextMessageView(context, false);
                break;
            case SEND_IMAGE:
                messageView = new ImageMessageView(context, false);
                break;
            case SEND_VOICE:
                messageView = new VoiceMessageView(context, false);
                break;
            case SEND_SHARE_GROUP:
            case SEND_SHARE_PUBLISH:
                messageView = new ShareMessageView(context, false);
                break;
            case SEND_EMOJI:
                messageView = new EmojiMessageView(context, false);
                break;
            case SEND_BONUS:
                messageView = new BonusMessageView(context, false);
                break;
            case BONUS_EVENT:
                messageView = new BonusEventMessageView(context);
                break;
            case GROUP_EVENT:
                messageView = new GroupEventMessageView(context);
                break;
            // UNSUPPORT lands here. TextMessageView.bindContent renders the display text of
            // UnknownContent and leaves any other content blank.
            default:
                messageView = new TextMessageView(context, false);
                break;
        }

        return messageView;
    }
}
