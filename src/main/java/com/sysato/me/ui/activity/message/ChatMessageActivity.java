/*
 * Screen for one conversation, keyed by chatType (0 private, 1 group) and peerId (the user id or
 * group id). onCreate builds the ChatSession through ChatMessageManager, loads a page of history
 * into MessageListAdapter, restores a draft into the input box, marks the chat read and sends any
 * payload from the starting intent. New messages reach the list from an ordered broadcast and from
 * EventBus MessageEvents, and all sends go through sendContent. The adapter reports taps back
 * through listListener. onDestroy writes unsent text back as the draft and undoes every
 * registration made in onCreate.
 */
package com.sysato.me.ui.activity.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.audio.AudioPlayer;
import com.sysato.me.audio.PlaybackTracker;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MediaMessage;
import com.sysato.me.chat.message.MessageEvent;
import com.sysato.me.chat.message.RedPacketContent;
import com.sysato.me.chat.message.RedPacketContent2;
import com.sysato.me.chat.message.TextContent;
import com.sysato.me.d.emoji.EmojiPackageManager;
import com.sysato.me.d.mediadownload.MediaDownloadCallback;
import com.sysato.me.d.mediadownload.MediaDownloader;
import com.sysato.me.d.mediadownload.MediaFileSource;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.ShareObject;
import com.sysato.me.model.vo.WZEmoji;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.ui.activity.common.PhotoPickerActivity;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketDetailActivity;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketRecord;
import com.sysato.me.ui.activity.wallet.redpacket.SplitRedPacketOpenHistoryActivity;
import com.sysato.me.ui.adapter.MessageListAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.emoticon.EmoticonClickListener;
import com.sysato.me.ui.view.emoticon.EmoticonItem;
import com.sysato.me.ui.view.emoticon.EmoticonKeyboardView;
import com.sysato.me.util.AudioRecorder;
import com.sysato.me.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * 聊天界面: one private or group chat. Text, large emoticons, photos and voice are sent through
 * ChatMessageManager; a share, red packet or split red packet handed in by the starter is sent
 * once on entry. Unsent input is kept as the chat's draft (a message with status 0).
 */
public class ChatMessageActivity extends WZActivity implements View.OnClickListener {

    /**
     * History page size, and also the minimum number of messages reloaded after a status change.
     */
    private static final int PAGE_SIZE = 20;
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final String NEW_MESSAGE_ACTION = "com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET";

    /**
     * The start helpers differ only in chat type (0 user, 1 group) and one optional payload extra,
     * which sendPayload reads.
     */
    public static void startUserChat(Context context, long userId) {
        context.startActivity(buildIntent(context, 0, userId));
    }

    public static void startGroupChat(Context context, long groupId) {
        context.startActivity(buildIntent(context, 1, groupId));
    }

    public static void startUserChatWithShare(Context context, long userId, ShareObject shareObject) {
        context.startActivity(buildIntent(context, 0, userId).putExtra("share_obj", shareObject));
    }

    public static void startGroupChatWithShare(Context context, long groupId, ShareObject shareObject) {
        context.startActivity(buildIntent(context, 1, groupId).putExtra("share_obj", shareObject));
    }

    public static void startUserChatWithRedPacket(Context context, long userId, RedPacketBase redPacket) {
        context.startActivity(buildIntent(context, 0, userId).putExtra("red_packet", redPacket));
    }

    public static void startGroupChatWithRedPacket(Context context, long groupId, RedPacketBase redPacket) {
        context.startActivity(buildIntent(context, 1, groupId).putExtra("red_packet", redPacket));
    }

    public static void startUserChatWithSplitRedPacket(Context context, long userId, RedPacketRecord splitPacket) {
        context.startActivity(buildIntent(context, 0, userId).putExtra("split_packet", splitPacket));
    }

    public static void startGroupChatWithSplitRedPacket(Context context, long groupId, RedPacketRecord splitPacket) {
        context.startActivity(buildIntent(context, 1, groupId).putExtra("split_packet", splitPacket));
    }

    /**
     * The two extras every entry point sets; onCreate falls back to 0 for either when it is
     * missing.
     */
    private static Intent buildIntent(Context context, int chatType, long peerId) {
        Intent intent = new Intent(context, ChatMessageActivity.class);
        intent.putExtra("chat_type", chatType);
        intent.putExtra("chat_peer_id", peerId);
        return intent;
    }

    private int chatType;
    private long peerId;
    private ChatMessageManager chatManager;
    private ChatSession session;
    private MessageListAdapter adapter;

    private ListView listView;
    private EditText inputEdit;
    private Button holdToTalkButton;
    private ImageView voiceButton;
    private Button sendButton;
    private EmoticonKeyboardView emoticonKeyboard;

    private final AudioPlayer audioPlayer = new AudioPlayer();
    private final PlaybackTracker playbackTracker = new PlaybackTracker();
    private AudioRecorder audioRecorder;
    private long recordStartTime;

    /** An emoticon package finished loading (900001): the keyboard shows it. */
    private final Handler emojiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 900001) {
                emoticonKeyboard.setEmoticonManager(EmojiPackageManager.getInstance());
            }
        }
    };

    private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries only a message id, which is looked up in ChatMessageManager;
            // unknown ids, other chats and messages already in the session are left alone, so
            // other receivers still get them.
            LocalMessage message = chatManager.getMessageById(intent.getStringExtra("new_message_id"));
            if (message != null && isOfThisChat(message) && !session.hasMessage(message.getMsgId())) {
                // Shown here, so HomeActivity gives no notification for it.
                abortBroadcast();
                session.addMessage(message);
                // The chat is marked read again because the new message is already on screen.
                chatManager.setReadStatus(peerId, chatType == 1);
                adapter.notifyDataSetChanged();
                // Scrolls to the last row so the new message is visible.
                listView.setSelection(adapter.getCount() - 1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_message);

        chatType = getIntent().getIntExtra("chat_type", 0);
        peerId = getIntent().getLongExtra("chat_peer_id", 0);
        chatManager = ChatMessageManager.getInstance();
        // Must come before initViews, which reads the session's target for the title.
        session = chatManager.createThreadItem(chatType, peerId);

        initViews();

        // History is loaded before the adapter is built, so the first setSelection already points
        // at the last loaded message.
        session.loadHistory(PAGE_SIZE);
        adapter = new MessageListAdapter(this, session, listListener);
        adapter.setAudioPlayerListener(playbackTracker);
        listView.setAdapter(adapter);
        listView.setSelection(adapter.getCount() - 1);

        // The draft is the chat's unsent message (status 0); it returns to the input box.
        LocalMessage draft = session.getLatestMessage();
        // clearHistory runs whenever getLatestMessage returned something, including non-text
        // content, which is not copied into the input.
        if (draft != null) {
            if (draft.getContent() instanceof TextContent) {
                inputEdit.setText(((TextContent) draft.getContent()).getText());
                inputEdit.setSelection(inputEdit.getText().length());
            }
            session.clearHistory();
        }

        chatManager.setReadStatus(peerId, chatType == 1);

        // Needs the adapter and list set up above, because sendContent adds the message to both.
        sendPayload();

        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter(NEW_MESSAGE_ACTION);
        // Ordered-broadcast priority 5: receivers with higher priority see the message first, and
        // abortBroadcast in this receiver hides it from lower ones.
        filter.setPriority(5);
        registerReceiver(newMessageReceiver, filter);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.chat_title)).setText(session.getTarget().getName());
        findViewById(R.id.chat_back_btn).setOnClickListener(this);
        // a group chat opens the group's detail from the title bar
        if (chatType == 1) {
            findViewById(R.id.chat_group_detail_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.chat_group_detail_btn).setOnClickListener(this);
        }

        listView = (ListView) findViewById(R.id.chat_message_list);
        inputEdit = (EditText) findViewById(R.id.chat_input_edit);
        holdToTalkButton = (Button) findViewById(R.id.chat_hold_to_talk_btn);
        voiceButton = (ImageView) findViewById(R.id.chat_voice_btn);
        sendButton = (Button) findViewById(R.id.chat_send_btn);
        emoticonKeyboard = (EmoticonKeyboardView) findViewById(R.id.chat_emoticon_keyboard);

        voiceButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        findViewById(R.id.chat_emoji_btn).setOnClickListener(this);
        findViewById(R.id.chat_image_btn).setOnClickListener(this);
        inputEdit.setOnClickListener(this);

        emoticonKeyboard.setEditText(inputEdit);
        emoticonKeyboard.setEmoticonManager(EmojiPackageManager.getInstance());
        // Paired with removeListener in onDestroy.
        EmojiPackageManager.getInstance().addListener(emojiHandler);
        emoticonKeyboard.setOnLargeEmoticonClickListener(new EmoticonClickListener() {
            @Override
            public void onClick(EmoticonItem emoticon) {
                // Only WZEmoji items are sent as messages; other large emoticon types are ignored.
                if (emoticon instanceof WZEmoji) {
                    sendContent(emoticon);
                }
            }
        });

        holdToTalkButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts recording, release sends it, and a cancelled gesture, such as one a
                // parent view takes over, discards it; all three events are consumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        return true;
                    case MotionEvent.ACTION_UP:
                        stopRecording(true);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording(false);
                        return true;
                }
                return false;
            }
        });
    }

    /** Sends what the starter handed in: a share, then a red packet, then a split red packet. */
    private void sendPayload() {
        ShareObject shareObject = (ShareObject) getIntent().getSerializableExtra("share_obj");
        RedPacketBase redPacket = (RedPacketBase) getIntent().getSerializableExtra("red_packet");
        RedPacketRecord splitPacket = (RedPacketRecord) getIntent().getSerializableExtra("split_packet");
        // In this else-if chain only the first payload present is sent, and a share whose share
        // data is null falls through to the red packet check.
        if (shareObject != null && shareObject.getShareData() != null) {
            sendContent(shareObject.getShareData());
        } else if (redPacket != null) {
            sendContent(redPacket);
        } else if (splitPacket != null) {
            sendContent(splitPacket);
        }
        // Sent once: a recreated screen must not send it again.
        getIntent().removeExtra("share_obj");
        getIntent().removeExtra("red_packet");
        getIntent().removeExtra("split_packet");
    }

    private boolean isOfThisChat(LocalMessage message) {
        // Group messages match on group id; private ones match on the sender's user id, so only
        // messages from the peer qualify, and a message with no sender never matches.
        if (chatType == 1) {
            return message.isGroupChat() && message.getGroupId() == peerId;
        }
        return !message.isGroupChat() && message.getSender() != null && message.getSender().getUserId() == peerId;
    }

    private void sendContent(Object content) {
        // convert receives every kind passed here: text, WZEmoji, WZMediaFile, share data and both
        // red packet types.
        LocalMessage message = chatManager.getMessageFactory().convert(content);
        boolean sent = chatType == 1 ? chatManager.sendGroupMessageFromUser(peerId, message)
                : chatManager.sendPrivateMessageFromUser(peerId, message);
        // A rejected send shows a toast and leaves the list untouched; only accepted messages are
        // appended and scrolled to.
        if (!sent) {
            ToastUtils.showToast(R.string.chat_send_failed);
            return;
        }
        session.addMessage(message);
        adapter.notifyDataSetChanged();
        listView.setSelection(adapter.getCount() - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_back_btn:
                finish();
                break;
            case R.id.chat_group_detail_btn: {
                // Only the id is filled in; the group detail screen receives this minimal
                // GroupInfo.
                GroupInfo groupInfo = new GroupInfo();
                groupInfo.setId(peerId);
                Intent intent = new Intent("com.sysato.me.ui.activity.group.GROUP_DETAIL_INTRACIRCLE_MARKET");
                intent.putExtra("group_info", groupInfo);
                startActivity(intent);
                break;
            }
            case R.id.chat_send_btn:
                String text = inputEdit.getText().toString();
                // Whitespace-only input is not sent; otherwise the text is sent untrimmed and the
                // box is cleared.
                if (!TextUtils.isEmpty(text.trim())) {
                    sendContent(text);
                    inputEdit.setText("");
                }
                break;
            case R.id.chat_emoji_btn:
                hideKeyboard();
                // Toggles the emoticon panel, hiding the soft keyboard first so the two are not
                // shown together.
                emoticonKeyboard.setVisibility(emoticonKeyboard.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.chat_input_edit:
                // Tapping the input box closes the emoticon panel so the soft keyboard takes its
                // place.
                emoticonKeyboard.setVisibility(View.GONE);
                break;
            case R.id.chat_image_btn: {
                Intent intent = new Intent(this, PhotoPickerActivity.class);
                intent.putExtra("pick_action", 2);
                intent.putExtra("max_photo_count", 9);
                startActivityForResult(intent, REQUEST_PICK_PHOTO);
                break;
            }
            case R.id.chat_voice_btn: {
                // The hold-to-talk button's visibility is the current mode: visible means voice
                // mode, and a tap swaps it with the text input and send button.
                boolean toVoice = holdToTalkButton.getVisibility() != View.VISIBLE;
                holdToTalkButton.setVisibility(toVoice ? View.VISIBLE : View.GONE);
                inputEdit.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                sendButton.setVisibility(toVoice ? View.GONE : View.VISIBLE);
                if (toVoice) {
                    hideKeyboard();
                    emoticonKeyboard.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
            ArrayList<WZMediaFile> photos = (ArrayList<WZMediaFile>) data.getSerializableExtra("selected_photos");
            if (photos != null) {
                // Each picked photo, up to the nine the picker allows, becomes its own message,
                // sent in the order returned.
                for (WZMediaFile photo : photos) {
                    sendContent(photo);
                }
            }
        }
    }

    private void startRecording() {
        // A playing voice message is stopped first, so playback and recording do not overlap.
        if (playbackTracker.isPlaying()) {
            audioPlayer.stop();
        }
        // The start time is taken before AudioRecorder.start so that stopRecording can measure how
        // long the button was held.
        recordStartTime = System.currentTimeMillis();
        audioRecorder = AudioRecorder.start(new AudioRecorder.AudioRecorderListener() {
            @Override
            public void onRecordStart() {
                holdToTalkButton.setText(R.string.chat_release_to_send);
            }

            @Override
            public void onRecordStateChanged(boolean isTimeout) {
                holdToTalkButton.setText(R.string.chat_hold_to_talk);
            }
        }, 60000);
        // A null recorder means nothing started; stopRecording then returns at once on release.
        if (audioRecorder == null) {
            ToastUtils.showToast(R.string.chat_record_failed);
        }
    }

    /** A recording shorter than one second is dropped. */
    private void stopRecording(boolean send) {
        if (audioRecorder == null) {
            return;
        }
        String path = audioRecorder.stop();
        // Cleared first so that a second release or cancel does nothing.
        audioRecorder = null;
        if (path == null) {
            return;
        }
        // Cancelled and too-short recordings are deleted: a release after 800 ms deletes the file
        // and shows the too-short toast, while a cancel deletes it with no toast.
        if (!send || System.currentTimeMillis() - recordStartTime < 1000) {
            new File(path).delete();
            if (send) {
                ToastUtils.showToast(R.string.chat_record_too_short);
            }
            return;
        }
        // Only a kept recording becomes a local audio WZMediaFile, sent like any other content.
        sendContent(WZMediaFile.createLocalAudioFile(path));
    }

    private void playVoice(final LocalMessage message) {
        final WZMediaFile media = ((MediaMessage) message.getContent()).getMedia();
        // With no media attached, the tap does nothing.
        if (media == null) {
            return;
        }
        if (playbackTracker.isPlaying()) {
            String playing = playbackTracker.getAudioPath();
            audioPlayer.stop();
            // A second tap on the playing message only stops it.
            if (playing != null && playing.equals(media.getLocalUrl())) {
                return;
            }
        }
        // Plays the local file when it exists on disk; otherwise downloads it first.
        if (media.getLocalUrl() != null && new File(media.getLocalUrl()).exists()) {
            audioPlayer.play(media.getLocalUrl(), playbackTracker);
        } else {
            MediaDownloader.getInstance().downloadMedia(message, new MediaDownloadCallback() {
                @Override
                public void onDownloadSuccess(MediaFileSource source) {
                    // Download callbacks move to the UI thread before touching the player or
                    // showing a toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getLocalUrl is read again after the download; if it is still null
                            // nothing plays.
                            if (media.getLocalUrl() != null) {
                                audioPlayer.play(media.getLocalUrl(), playbackTracker);
                            }
                        }
                    });
                }

                @Override
                public void onDownloadFailed(MediaFileSource source, int errorCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(R.string.chat_voice_download_failed);
                        }
                    });
                }
            });
        }
    }

    private final MessageListAdapter.MessageListListener listListener = new MessageListAdapter.MessageListListener() {
        @Override
        public void onListClicked() {
            // A tap on empty list space dismisses both the soft keyboard and the emoticon panel.
            hideKeyboard();
            emoticonKeyboard.setVisibility(View.GONE);
        }

        /** A tap on a voice message (the list adapter routes it here). */
        @Override
        public void onTextClicked(LocalMessage message) {
            playVoice(message);
        }

        @Override
        public void onMessageLongClicked(final LocalMessage targetMessage) {
            final boolean isText = targetMessage.getContent() instanceof TextContent;
            // Text messages get Copy at index 0 and Delete at 1, other messages only Delete at 0,
            // which is why the else branch covers both deletes.
            String[] items = isText
                    ? new String[] { getString(R.string.chat_copy), getString(R.string.common_delete) }
                    : new String[] { getString(R.string.common_delete) };
            new AlertDialog.Builder(ChatMessageActivity.this)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isText && which == 0) {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(((TextContent) targetMessage.getContent()).getText());
                            } else {
                                // Removes the message from the session by id, then redraws the
                                // list.
                                session.removeMessage(targetMessage.getMsgId());
                                adapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .show();
        }

        /** A tap on the failed-status icon: the message is sent again. */
        @Override
        public void onAvatarClicked(LocalMessage targetMessage) {
            if (chatType == 1) {
                // The same message object is sent again and the result is ignored; the list
                // redraws to show its new status.
                chatManager.sendGroupMessageFromUser(peerId, targetMessage);
            } else {
                chatManager.sendPrivateMessageFromUser(peerId, targetMessage);
            }
            adapter.notifyDataSetChanged();
        }

        /** A red packet: its detail. */
        @Override
        public void onInviteClicked(LocalMessage targetMessage) {
            Intent intent = new Intent(ChatMessageActivity.this, RedPacketDetailActivity.class);
            // The cast requires RedPacketContent; its red packet goes to the detail screen under
            // "bonus_info".
            intent.putExtra("bonus_info", ((RedPacketContent) targetMessage.getContent()).getRedPacket());
            startActivity(intent);
        }

        /** A split red packet: who opened it. */
        @Override
        public void onActionClicked(LocalMessage targetMessage) {
            Intent intent = new Intent(ChatMessageActivity.this, SplitRedPacketOpenHistoryActivity.class);
            // Opens the open history with the split packet record taken from RedPacketContent2.
            intent.putExtra("opend_red_packet_into", ((RedPacketContent2) targetMessage.getContent()).getRedPacket());
            startActivity(intent);
        }
    };

    /** EventBus: a send finished or failed, or this chat was cleared. */
    public void onEventMainThread(MessageEvent event) {
        // index and timestamp carry the chat type and peer id here; events for other chats are
        // ignored.
        if (event.index != chatType || event.timestamp != peerId) {
            return;
        }
        // Keeps at least as many messages as were shown: 35 loaded messages reload 35, while 5
        // reload 20.
        int count = Math.max(PAGE_SIZE, session.getMessageCount());
        session.clearMessages();
        // Only a status change reloads history; any other event type leaves the list empty, as for
        // a cleared chat.
        if (event.type == MessageEvent.EventType.MSG_STATUS_CHANGED) {
            session.loadHistory(count);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Voice playback does not go on while the screen is in the background.
        if (playbackTracker.isPlaying()) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Unsent text stays as the chat's draft.
        String text = inputEdit.getText().toString();
        // Whitespace-only text is not kept. Non-blank text is converted and passed to
        // sendGroupMessage or sendPrivateMessage, not the FromUser variants used for real sends,
        // and onCreate brings it back next time through getLatestMessage.
        if (!TextUtils.isEmpty(text.trim())) {
            LocalMessage draft = chatManager.getMessageFactory().convert(text);
            if (chatType == 1) {
                chatManager.sendGroupMessage(peerId, draft);
            } else {
                chatManager.sendPrivateMessage(peerId, draft);
            }
        }
        // Undoes the receiver, emoticon listener and EventBus registrations made in onCreate.
        unregisterReceiver(newMessageReceiver);
        EmojiPackageManager.getInstance().removeListener(emojiHandler);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
