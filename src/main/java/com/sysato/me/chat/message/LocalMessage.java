/*
 * Holds one chat message: ids, send time, sender, chat type, body type, status and a
 * MessageContent body. The ChatMessage constructor converts a server response into this form. It
 * picks a content class from the body type code through ContentType.fromCode and falls back to
 * UnknownContent. hasContent and getDisplayText branch on the runtime class of the content. Boxed
 * fields may be null; the primitive getters map null to -1 for ids and to 0 for chat type and
 * status. As an UploadRequest and a MediaFileSource, it exposes the single media file of a media
 * body.
 */
package com.sysato.me.chat.message;

import android.content.Context;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.model.response.ChatMessage;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalMessage extends UploadRequest implements MediaFileSource, Serializable {
    private static final long serialVersionUID = -1443494882128099928L;

    /**
     * 本地ID
     */
    private String             msgId;

    /** 服务器发送过来的字符串*/
    private String             sendTime;

    /** 接收对象Id（私聊为用户id，群聊为群id） */
    private Long               receiverId;

    /** 群聊时为群id */
    private Long               groupId;

    /** 消息正文 */
    private MessageContent     content;

    /** 发送者 */
    private UserInfo           sender;

    /** 消息类型，文件、文本等 */
    private Integer            bodyType;

    /** 消息类型（群聊和私聊） */
    private Integer            chatType;

    /** 消息发送状态（发送中等） */
    private Integer            status;

    /**
     * Leaves every field null; MessageFactory fills the ones it needs through setters.
     */
    public LocalMessage() {
    }

    public LocalMessage(ChatMessage response) {
        msgId = response.msgId;
        sendTime = response.sendTime;
        chatType = response.chatType;
        bodyType = response.msgBodyType;
        receiverId = response.receiverId;

        // The receiver id is copied into groupId only for chat type 1, which keeps getGroupId at
        // -1 for private messages.
        if (chatType != null && chatType == 1) {
            groupId = response.receiverId;
        }

        sender = new UserInfo(response.sender);

        // An emoji payload takes precedence: when present, the body type is not consulted to
        // choose the content class.
        if (response.emoji != null) {
            this.content = new EmojiMessage(response.emoji);
        } else {
            // A null body type becomes -1, which fromCode maps to UNKNOW, so the switch falls to
            // default and the message ends with UnknownContent.
            int bodyTypeInt = response.msgBodyType != null ? response.msgBodyType : -1;
            ContentType contentType = ContentType.fromCode(bodyTypeInt);

            switch (contentType) {
                case TEXT:
                    if (response.text != null) {
                        this.content = new TextContent(response.text);
                    }
                    break;

                case IMAGE:
                    // Only the first media file is kept. A null or empty list leaves content null,
                    // so the fallback below applies.
                    if (response.mediaFiles != null && !response.mediaFiles.isEmpty()) {
                        this.content = new VoiceMessage(response.mediaFiles.get(0));
                    }
                    break;

                case AUDIO:
                    if (response.mediaFiles != null && !response.mediaFiles.isEmpty()) {
                        this.content = new ImageMessage(response.mediaFiles.get(0));
                    }
                    break;

                case GROUP_EVENT:
                    if (response.text != null) {
                        this.content = new GroupEventMessage(response.text);
                    }
                    break;

                case SHARE_PUBLISH:
                    if (response.text != null) {
                        this.content = new PublishContent(response.text);
                    }
                    break;

                case SHARE_OBJECT:
                    if (response.text != null) {
                        try {
                            Gson gson = new Gson();
                            ShareObjectJson json = gson.fromJson(response.text, ShareObjectJson.class);
                            // The text is parsed twice. Gson reads only obj_type, and only when it
                            // equals GROUP's ordinal (0) is the nested "obj" value re-serialized
                            // and passed on as its own JSON string. Any other type, or a parse
                            // failure, leaves content null.
                            if (json != null && json.objType != null && json.objType == ShareObjectType.GROUP.ordinal()) {
                                JSONObject jsonObject = new JSONObject(response.text);
                                if (jsonObject.has("obj")) {
                                    this.content = new ShareGroupContent(jsonObject.get("obj").toString());
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case RED_PACKET:
                    if (response.text != null) {
                        this.content = new RedPacketContent(response.text);
                    }
                    break;

                case SPLIT_RED_PACKET:
                    if (response.text != null) {
                        this.content = new RedPacketContent2(response.text);
                    }
                    break;
                case RED_PACKET_OPEND_EVENT:
                    if (response.text != null) {
                        this.content = new OpenedRedPacketContent(response.text);
                    }
                    break;
                default:
                    break;
            }

            // Every case that produced no content ends here, including VIDEO and ACTIVITY_EVENT,
            // which have no branch. As a result, content is non-null after this constructor.
            if (this.content == null) {
                this.content = new UnknownContent();
            }
        }
    }

    public boolean hasContent() {
        // Each content class is checked for its parsed payload. Media bodies also need the media
        // type that MessageFactory pairs with them: 0 for VoiceMessage and 2 for ImageMessage.
        // UnknownContent counts as present and any other class as absent.
        if (content == null) {
            return false;
        } else if (content instanceof TextContent) {
            return ((TextContent) content).getText() != null;
        } else if (content instanceof VoiceMessage) {
            return ((VoiceMessage) content).getMedia() != null && ((VoiceMessage) content).getMedia().getType() 
                    == 0;
        } else if (content instanceof ImageMessage) {
            return ((ImageMessage) content).getMedia() != null && ((ImageMessage) content).getMedia().getType() 
                    == 2;
        } else if (content instanceof PublishContent) {
            return ((PublishContent) content).getPublishInfo() != null;
        } else if (content instanceof ShareGroupContent) {
            return ((ShareGroupContent) content).getGroupInfo() != null;
        } else if (content instanceof GroupEventMessage) {
            return ((GroupEventMessage) content).getEventJson() != null;
        } else if (content instanceof EmojiMessage) {
            return ((EmojiMessage) content).getEmoji() != null;
        } else if (content instanceof RedPacketContent) {
            return ((RedPacketContent) content).getRedPacket() != null;
        } else if (content instanceof OpenedRedPacketContent) {
            return ((OpenedRedPacketContent) content).getSplitRedPacket() != null;
        } else if (content instanceof RedPacketContent2) {
            return ((RedPacketContent2) content).getRedPacket() != null;
        } else if (content instanceof UnknownContent) {
            return true;
        } else {
            return false;
        }
    }

    public String getDisplayText(Context context) {
        // Expects content to be non-null. The sender name is put in front through the group format
        // only for group, non-event messages where isSent() holds and the name is non-empty;
        // otherwise the body text is returned alone.
        boolean me = isSent();
        String format = context.getString(R.string.group_msg_content_info_format);
        String name = null;

        if (sender != null) {
            name = sender.getDisplayName();
        }

        String body = this.content.getDisplayText(context, me);
        if (isGroupChat() && !(content instanceof GroupEventMessage) && me) {
            if (!TextUtils.isEmpty(name)) {
                return String.format(format, name, body);
            }
        }

        return body;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getSendTime() {
        return sendTime;
    }

    public void setReceiverId(Long receiverId) {
        this.receiverId = receiverId;
    }

    public long getReceiverId() {
        // -1 stands for an unset receiver; getReceiverIdObject exposes the raw null instead.
        return receiverId == null ? -1 : receiverId.longValue();
    }

    public Long getReceiverIdObject() {
        return receiverId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public long getGroupId() {
        return groupId == null ? -1 : groupId.longValue();
    }

    public void setContent(MessageContent content) {
        this.content = content;
    }

    public MessageContent getContent() {
        return content;
    }

    public void setSender(UserInfo sender) {
        this.sender = sender;
    }

    public UserInfo getSender() {
        return sender;
    }

    public String getFormattedSendTime() {
        // A null or empty send time yields "" instead of being parsed as an ISO date.
        return TextUtils.isEmpty(sendTime) ? "" : DateUtils.formatRelativeTime(DateUtils.parseIsoDate(sendTime));
    }

    public void setBodyType(Integer type) {
        this.bodyType = type;
    }

    public void setContentType(ContentType type) {
        // Stores only the numeric code; getContentType maps it back and returns UNKNOW for null.
        this.bodyType = type.getCode();
    }

    public ContentType getContentType() {
        return this.bodyType == null ? ContentType.UNKNOW : ContentType.fromCode(this.bodyType.intValue());
    }

    public Integer getBodyType() {
        return bodyType;
    }

    public void setChatType(Integer chatType) {
        this.chatType = chatType;
    }

    public int getChatTypeValue() {
        // Null counts as 0, the private chat value.
        return chatType == null ? 0 : chatType.intValue();
    }

    public Integer getChatType() {
        return chatType;

    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public int getStatusValue() {
        return status == null ? 0 : status.intValue();
    }

    public Integer getStatus() {
        return status;
    }

    public boolean isSent() {
        // True only for status 4 or 5, the two values onNewMessage assigns when it stores an
        // incoming message.
        return status != null && (status == 5 || status == 4);
    }

    public boolean isGroupChat() {
        return chatType != null && chatType == 1;
    }

    public boolean isGroupEvent() {
        return content != null && content instanceof GroupEventMessage;
    }

    public boolean isRedPacketOpened() {
        return content != null && content instanceof OpenedRedPacketContent;
    }

    @Override
    public List<WZMediaFile> getUploadFiles() {
        // Returns a one-element list holding the body's media for MediaMessage content, and null
        // (not an empty list) for anything else.
        List<WZMediaFile> mediaFiles = null;
        if (content != null && content instanceof MediaMessage) {
            mediaFiles = new ArrayList<WZMediaFile>();
            mediaFiles.add(((MediaMessage) content).getMedia());
        }

        return mediaFiles;
    }

    @Override
    public ArrayList<WZMediaFile> getMediaFiles() {
        // Gives the same result as getUploadFiles, typed as an ArrayList for MediaFileSource.
        ArrayList<WZMediaFile> mediaFiles = null;
        if (content != null && content instanceof MediaMessage) {
            mediaFiles = new ArrayList<WZMediaFile>();
            mediaFiles.add(((MediaMessage) content).getMedia());
        }

        return mediaFiles;
    }

    /**
     * Only its ordinal is used, compared with the obj_type number in shared-object JSON; GROUP is
     * 0.
     */
    private enum ShareObjectType {
        GROUP
    }

    /**
     * Minimal Gson target that reads only obj_type from shared-object text.
     */
    private static class ShareObjectJson {

        @SerializedName("obj_type")
        private Integer objType;
    }

    /**
     * The codes are the numeric body types stored in bodyType and carried in responses as
     * msgBodyType.
     */
    public enum ContentType {
        UNKNOW(-1),
        TEXT(0),
        IMAGE(1),
        VIDEO(2),
        AUDIO(3),
        GROUP_EVENT(4),
        SHARE_PUBLISH(5),
        SHARE_OBJECT(6),
        ACTIVITY_EVENT(7),
        RED_PACKET(8),
        SPLIT_RED_PACKET(9),
        RED_PACKET_OPEND_EVENT(10);

        /**
         * Maps codes 0 through 10 to the matching constant and any other code to UNKNOW. For
         * example, fromCode(6) gives SHARE_OBJECT, and fromCode(11) or fromCode(-1) gives UNKNOW.
         */
        public static ContentType fromCode(int code) {
            ContentType contentType = UNKNOW;
            switch (code) {
                case 0:
                    contentType = TEXT;
                    break;
                case 1:
                    contentType = IMAGE;
                    break;
                case 2:
                    contentType = VIDEO;
                    break;
                case 3:
                    contentType = AUDIO;
                    break;
                case 4:
                    contentType = GROUP_EVENT;
                    break;
                case 5:
                    contentType = SHARE_PUBLISH;
                    break;
                case 6:
                    contentType = SHARE_OBJECT;
                    break;
                case 7:
                    contentType = ACTIVITY_EVENT;
                    break;
                case 8:
                    contentType = RED_PACKET;
                    break;
                case 9:
                    contentType = SPLIT_RED_PACKET;
                    break;
                case 10:
                    contentType = RED_PACKET_OPEND_EVENT;
                    break;
                
            }

            return contentType;
        }

        int code;

        ContentType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
