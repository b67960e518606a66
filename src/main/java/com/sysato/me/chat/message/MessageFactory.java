/*
 * Turns a raw payload into a new LocalMessage with a random UUID id, the current ISO time and chat
 * type 0. It chooses the body type and content class from the payload's runtime class. Callers set
 * the receiver, sender and status afterwards, as ChatMessageManager's send methods do. A null
 * payload throws NullPointerException; an unsupported payload, or a media file whose type is
 * neither 0 nor 2, throws RuntimeException.
 */
package com.sysato.me.chat.message;

import com.sysato.me.chat.message.LocalMessage.ContentType;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZEmoji;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.util.DateUtils;
import com.sysato.me.wallet.OpenedRedPacket;
import com.sysato.me.wallet.RedPacket;

import java.util.UUID;

public class MessageFactory extends MessageConverter {
    @Override
    public LocalMessage convert(Object content) {
        if (content == null) {
            throw new NullPointerException("Message content should not null");
        }

        LocalMessage message = new LocalMessage();

        message.setMsgId(UUID.randomUUID().toString());
        message.setSendTime(DateUtils.getCurrentIsoTime());
        // 先统一默认是私聊类型
        message.setChatType(0);

        if (content instanceof String) {
            message.setContentType(ContentType.TEXT);
            message.setContent(new TextContent((String) content));
        } else if (content instanceof WZEmoji) {
            message.setContentType(ContentType.IMAGE);
            message.setContent(new EmojiMessage((WZEmoji) content));
        } else if (content instanceof WZMediaFile) {
            WZMediaFile mediaFile = (WZMediaFile) content;
            // Media type 0 is paired with body type IMAGE and 2 with AUDIO. These are the same
            // pairings that LocalMessage's response constructor and hasContent rely on.
            if (mediaFile.getType() == 0) {
                message.setContentType(ContentType.IMAGE);
                message.setContent(new VoiceMessage((WZMediaFile) content));
            } else if (mediaFile.getType() == 2) {
                message.setContentType(ContentType.AUDIO);
                message.setContent(new ImageMessage((WZMediaFile) content));
            } else {
                throw new RuntimeException("Unsupport message media type.");
            }
        } else if (content instanceof PublishInfo) {
            message.setContentType(ContentType.SHARE_PUBLISH);
            message.setContent(new PublishContent((PublishInfo) content));
        } else if (content instanceof GroupInfo) {
            message.setContentType(ContentType.SHARE_OBJECT);
            message.setContent(new ShareGroupContent((GroupInfo) content));
        } else if (content instanceof RedPacket) {
            message.setContentType(ContentType.RED_PACKET);
            message.setContent(new RedPacketContent((RedPacket) content));
        } else if (content instanceof OpenedRedPacket) {
            message.setContentType(ContentType.SPLIT_RED_PACKET);
            message.setContent(new RedPacketContent2((OpenedRedPacket) content));
        } else if (content instanceof LocalMessage) {
            // Copying a LocalMessage shares its content object under a fresh id and time. Sender,
            // receiver, chat type and status are not carried over.
            LocalMessage localMessage = (LocalMessage) content;
            message.setContentType(localMessage.getContentType());
            message.setContent(localMessage.getContent());
        } else {
            throw new RuntimeException("Unsupport message content");
        }

        return message;
    }
}
