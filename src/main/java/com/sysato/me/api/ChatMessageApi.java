/*
 * Builds authenticated Volley requests for the message endpoint and hands them to the inherited
 * dispatch method. fetchMessages issues a GET whose JSON reply GsonRequest maps onto
 * ChatMessageListResponse. sendMessage turns a LocalMessage into a JSON body and POSTs it,
 * expecting a ChatMessageSendResponse. Both anonymous requests read their headers from
 * getAuthHeaders when Volley asks for them, so credentials are taken when the request runs, not
 * when it is built. Results and failures reach the caller only through the listeners passed in.
 */
package com.sysato.me.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.chat.message.EmojiMessage;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MediaMessage;
import com.sysato.me.chat.message.MessageContent;
import com.sysato.me.chat.message.PublishContent;
import com.sysato.me.chat.message.RedPacketContent;
import com.sysato.me.chat.message.RedPacketContent2;
import com.sysato.me.chat.message.ShareGroupContent;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.wallet.OpenedRedPacket;
import com.sysato.me.wallet.RedPacket;
import com.sysato.me.model.response.ChatMessageListResponse;
import com.sysato.me.model.response.ChatMessageSendResponse;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.WZMediaFile;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageApi extends BaseHttpAdapter {

    /**
     * http GET to fetch new messages.
     * @param onSuccess
     * @param onError
     */
    public static void fetchMessages(Response.Listener<ChatMessageListResponse> onSuccess,
            Response.ErrorListener onError) {
        // The page size is fixed in the query string, so each call asks for ten messages and a
        // caller cannot choose another size.
        String url = "https://api.example:8443/message/?page_size=10";
        GsonRequest<ChatMessageListResponse> request = new GsonRequest<ChatMessageListResponse>(Request.Method.GET,
                url,
                ChatMessageListResponse.class,
                onSuccess,
                onError) {

            // Volley calls this when it performs the request, so the headers reflect the auth
            // state at that moment rather than at construction.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ChatMessageApi.getAuthHeaders();
            }

        };

        // Nothing is returned; the outcome arrives later through onSuccess or onError.
        dispatch(request);
    }

    /**
     * http POST to send message.
     *
     * @param message
     * @param onSuccess
     * @param onError
     */
    public static void sendMessage(final LocalMessage message,
            Response.Listener<ChatMessageSendResponse> onSuccess,
            Response.ErrorListener onError) {
        String url = "https://api.example:8443/message/";
        GsonRequest<ChatMessageSendResponse> request = new GsonRequest<ChatMessageSendResponse>(Request.Method.POST,
                url,
                ChatMessageSendResponse.class,
                onSuccess,
                onError) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ChatMessageApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                // Matches the JSON that getBody produces; without this override Volley would label
                // the raw bytes with its default form-encoded content type.
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Each field is added only when its source value is non-null, so missing
                // properties are left out of the JSON rather than sent as null.
                JSONObject object = new JSONObject();
                try {
                    if (message.getMsgId() != null) {
                        object.put("msg_id", message.getMsgId());
                    }

                    if (message.getChatType() != null) {
                        // Concatenating with the empty string sends the chat type as a string, so
                        // a value of 1 goes out as "1"; content_type below is sent as a string the
                        // same way.
                        object.put("type", "" + message.getChatTypeValue());
                    }

                    if (message.getBodyType() != null) {
                        object.put("content_type", String.valueOf(message.getContentType().getCode()));
                    }

                    if (message.getReceiverIdObject() != null) {
                        object.put("receiver_id", message.getReceiverId());
                    }

                    // The instanceof checks are tried in order and only the first match adds
                    // content fields; content of any other type adds none.
                    MessageContent content = message.getContent();
                    if (content instanceof PublishContent) {
                        object.put("share_id", ((PublishContent) content).getPublishInfo().getId());
                    } else if (content instanceof ShareGroupContent) {
                        GroupInfo groupInfo = ((ShareGroupContent)content).getGroupInfo();
                        // Publish shares and group shares both use share_id, and here only
                        // obj_type "0" is added to mark the group case.
                        object.put("obj_type", "0");
                        object.put("share_id", groupInfo.getId());
                    } else if (content instanceof MediaMessage) {
                        WZMediaFile mediaFile = ((MediaMessage) content).getMedia();
                        // The message's single media file is wrapped in a one-element array under
                        // media_files.
                        JSONArray array = new JSONArray();
                        array.put(mediaFile.toServerJsonObject());
                        object.put("media_files", array);
                    } else if (content instanceof TextContent) {
                        object.put("text", ((TextContent) content).getText());
                    } else if (content instanceof EmojiMessage) {
                        String jsonString = ((EmojiMessage)content).toJson2();
                        // If the emoji JSON cannot be parsed, only the emoji field is dropped and
                        // the rest of the message is still sent.
                        try {
                            object.put("emoji", new JSONObject(jsonString));
                        } catch (JSONException j) {
                            // do nothing
                        }
                    } else if (content instanceof RedPacketContent) {
                        RedPacket redPacket = ((RedPacketContent) content).getRedPacket();
                        if (redPacket != null) {
                            if (redPacket.getMessage() != null) {
                                object.put("content_id", redPacket.getMessage());
                            }
                        }
                    } else if (content instanceof RedPacketContent2) {
                        OpenedRedPacket redPacket = ((RedPacketContent2) content).getRedPacket();
                        if (redPacket != null) {
                            if (redPacket.getBlessing() != null) {
                                object.put("content_id", redPacket.getBlessing());
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Any JSONException stops the remaining fields from being added, but the
                    // partly filled object is still encoded and sent.
                    e.printStackTrace();
                }

                byte[] body = null;
                try {
                    // The JSON text is encoded as UTF-8; if encoding failed, body would stay null
                    // and be returned as such.
                    body = object.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return body;
            }

        };

        dispatch(request);
    }

}
