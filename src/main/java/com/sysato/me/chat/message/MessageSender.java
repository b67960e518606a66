/*
 * Runs one of three chat network jobs, chosen by the factory that built it: sending a
 * LocalMessage, fetching messages, or downloading a message's media. Each factory fixes both the
 * type code and the callback subtype, and the callback casts in the handlers rely on that pairing.
 * Sending posts through ChatMessageApi, uploading media with MediaUploader first when the media
 * has no URL yet. Volley errors go through one shared listener. Apart from the guard paths, jobs
 * end through onMessage, onList or onError, not onComplete.
 */
package com.sysato.me.chat.message;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.ChatMessageApi;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.d.mediadownload.MediaDownloadCallback;
import com.sysato.me.d.mediadownload.MediaDownloader;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.model.response.ChatMessage;
import com.sysato.me.model.response.ChatMessageListResponse;
import com.sysato.me.model.response.ChatMessageSendResponse;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;

import java.util.ArrayList;

public class MessageSender implements Runnable {

    /**
     * The code is a server meta code, a NetworkErrorHelper code, an upload or download code, or
     * 30000000 when a response is empty.
     */
    public interface ErrorCallback extends CompletionCallback {
        public void onError(int code);
    }

    public interface SendCallback extends ErrorCallback {
        public void onMessage(LocalMessage message);
    }

    public interface ListCallback extends ErrorCallback {
        public void onList(ArrayList<LocalMessage> messages);
    }

    /**
     * 1 send, 2 load, 3 store; set only by the factories.
     */
    private int type;
    private Context context;
    /**
     * Typed Object, so sendMessage checks that it is a LocalMessage before use; it stays null for
     * load jobs.
     */
    private Object message;
    private ErrorCallback callback;

    /**
     * Shared by the send and fetch requests. When handleServerError reports the error as handled,
     * the callback hears nothing at all for that request.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            boolean handled = NetworkErrorHelper.handleServerError(error, context);

            if (!handled) {
                callback.onError(NetworkErrorHelper.getErrorCode(error));
            }
        }
    };

    /**
     * Pairs type 1 with a SendCallback, which uploadMedia and postMessage cast to.
     */
    public static MessageSender createSend(Context context, LocalMessage message, SendCallback callback) {
        MessageSender sender = new MessageSender();

        sender.type = 1;
        sender.context = context;
        sender.message = message;
        sender.callback = callback;

        return sender;
    }

    /**
     * Pairs type 2 with a ListCallback; no message is stored because the fetch needs none.
     */
    public static MessageSender createLoad(Context context, ListCallback callback) {
        MessageSender loader = new MessageSender();

        loader.type = 2;
        loader.context = context;
        loader.callback = callback;

        return loader;
    }

    /**
     * Pairs type 3 with a SendCallback, whose onMessage later receives the same LocalMessage once
     * its media is downloaded.
     */
    public static MessageSender createStore(Context context, LocalMessage message, SendCallback callback) {
        MessageSender saver = new MessageSender();

        saver.type = 3;
        saver.context = context;
        saver.message = message;
        saver.callback = callback;

        return saver;
    }

    /**
     * Private, so every instance comes from a factory with a matching type and callback.
     */
    private MessageSender() {
    }

    /**
     * Only starts the job; results reach the callback through the listeners passed on, not through
     * a return value.
     */
    @Override
    public void run() {
        switch (type) {
            case 1: {
                sendMessage();
                break;
            }
            case 2: {
                loadMessages();
                break;
            }
            case 3: {
                saveMessage();
                break;
            }
            // Any other type only reports completion.
            default: {
                if (callback != null) {
                    callback.onComplete();
                }
                break;
            }
        }
    }

    /**
     * A media message is posted directly when its media already has a URL and is uploaded first
     * otherwise; any other content is posted at once.
     */
    private void sendMessage() {
        if (!(message instanceof LocalMessage)) {
            // Here onComplete is the only signal, with no error code.
            callback.onComplete();
            return;
        }

        MessageContent content = ((LocalMessage)message).getContent();
        if (content instanceof MediaMessage) {
            if (!TextUtils.isEmpty(((MediaMessage)content).getMedia().getUrl())) {
                postMessage();
            } else {
                uploadMedia();
            }
        } else {
            postMessage();
        }
    }

    private void uploadMedia() {
        final LocalMessage localMessage = ((LocalMessage) message);

        MediaUploader.getInstance().uploadMedia(context, localMessage, new UploadCallback() {
            @Override
            public void onUploadSuccess(UploadRequest request) {
                // A failed upload never reaches this point, so the message is not posted.
                postMessage();
            }

            @Override
            public void onUploadFailed(UploadRequest request, int code) {
                ((SendCallback) callback).onError(code);
            }
        });
    }

    /**
     * On success the server's copy is used: a new LocalMessage is built from the response data,
     * given status 3 and handed to onMessage. A failed meta passes its own code. A missing
     * response, meta or data gives 30000000.
     */
    private void postMessage() {
        ChatMessageApi.sendMessage((LocalMessage)message, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleSendResponse((ChatMessageSendResponse)response);
            }

            public void handleSendResponse(ChatMessageSendResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (!response.getMeta().isSuccessed()) {
                        callback.onError(response.getMeta().getCode());
                    } else {
                        if (response.getData() == null) {
                            callback.onError(30000000);
                        } else {
                            LocalMessage result = new LocalMessage(response.getData());
                            result.setStatus(3);
                            ((SendCallback)callback).onMessage(result);
                        }
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        }, errorListener);

    }

    private void loadMessages() {
        fetchMessages(null);
    }

    /**
     * Converts each returned ChatMessage and drops those without content. Group events get status
     * 5 and the rest status 4. A successful response with no data list delivers an empty list
     * rather than an error.
     */
    private void fetchMessages(String sendTime) {
        ChatMessageApi.fetchMessages(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleListResponse((ChatMessageListResponse) response);
            }

            public void handleListResponse(ChatMessageListResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (!response.getMeta().isSuccessed()) {
                        callback.onError(response.getMeta().getCode());
                    } else {
                        ArrayList<ChatMessage> list = response.getData();
                        ArrayList<LocalMessage> messages = new ArrayList<LocalMessage>();
                        if (list != null) {
                            for (ChatMessage item : list) {
                                LocalMessage message = new LocalMessage(item);
                                if (message.hasContent()) {
                                    if (message.getContent() instanceof GroupEventMessage) {
                                        message.setStatus(5);
                                    } else {
                                        message.setStatus(4);
                                    }
                                    messages.add(message);
                                }
                            }
                        }
                        ((ListCallback)callback).onList(messages);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        }, errorListener);
    }

    /**
     * Success hands back the same LocalMessage object passed to createStore; failure forwards the
     * download code.
     */
    private void saveMessage() {
        final LocalMessage localMessage = (LocalMessage) message;

        MediaDownloader.getInstance().downloadMedia(localMessage, new MediaDownloadCallback() {
            @Override
            public void onDownloadSuccess(MediaFileSource source) {
                ((SendCallback)callback).onMessage(localMessage);
            }

            @Override
            public void onDownloadFailed(MediaFileSource source, int code) {
                ((SendCallback)callback).onError(code);
            }
        });
    }
}
