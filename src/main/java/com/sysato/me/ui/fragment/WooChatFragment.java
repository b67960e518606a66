/*
 * Builds the message tab: two fixed header rows, activity reminders and comments plus likes, above
 * the chat sessions that ChatMessageManager returns, with badge counts read from PublishManager
 * and CommentManager. loadChats is the single place that refills the shared chats list and the
 * header counts and then notifies the adapter. It runs when the view is created, on every resume,
 * on EventBus message events, after a deletion, and when a new reminder is reported while the
 * fragment is resumed. A static field lets other code reach the fragment and hand it a
 * notification peer to open, which waits until the list view exists.
 */
package com.sysato.me.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.MessageEvent;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.log.ActivityRemindActivity;
import com.sysato.me.ui.activity.log.CommentHistoryActivity;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.adapter.ChatListAdapter;
import com.sysato.me.ui.base.BaseFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 消息 tab: the activity reminders and comments entries, then one row per chat session, newest
 * first. A tap opens the chat; a long press deletes the conversation.
 */
public class WooChatFragment extends BaseFragment {

    /**
     * Both getInstance and the constructor set this field, so a fragment that the system creates
     * by itself also becomes the instance that getInstance returns.
     */
    private static WooChatFragment instance = null;

    private ListView listView;
    private View emptyView;
    private ChatListAdapter adapter;
    /**
     * This one list object is shared with the adapter for the fragment's life; loadChats refills
     * it in place and then calls notifyDataSetChanged.
     */
    private final ArrayList<ChatSession> chats = new ArrayList<ChatSession>();
    private final ArrayList<ChatListAdapter.ChatHeaderEntry> headers = new ArrayList<ChatListAdapter.ChatHeaderEntry>();
    private ChatListAdapter.ChatHeaderEntry remindEntry;
    private ChatListAdapter.ChatHeaderEntry commentEntry;

    /** The peer of a tapped message notification; its chat opens once the view exists. */
    private LocalMessage pendingPeer;
    /**
     * Cleared on every resume, because onResume reloads the list in any case.
     */
    private boolean pendingRefresh;

    public static WooChatFragment getInstance() {
        if (null == instance) {
            instance = new WooChatFragment();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public WooChatFragment() {
        instance = this;
    }

    public void setPendingPeer(LocalMessage message) {
        // If a list view exists the chat opens at once; otherwise onCreateView opens it after
        // building the list.
        pendingPeer = message;
        if (listView != null) {
            openPendingPeer();
        }
    }

    /** A new activity reminder arrived: the list reloads at once if shown, else on resume. */
    public void setPendingRefresh(boolean refresh) {
        pendingRefresh = refresh;
        if (refresh && isResumed()) {
            loadChats();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans the whole fragment life, not just the time the view exists, which is
        // why loadChats has to tolerate being called before there is an adapter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_woo_chat, container, false);

        listView = (ListView) view.findViewById(R.id.woo_chat_list_view);
        emptyView = view.findViewById(R.id.woo_chat_empty_view);

        // Both counts start at zero, and the loadChats call at the end of onCreateView fills them
        // in.
        remindEntry = new ChatListAdapter.ChatHeaderEntry(R.drawable.chat_header_remind_icon, R.string.chat_header_activity_remind, 0);
        commentEntry = new ChatListAdapter.ChatHeaderEntry(R.drawable.chat_header_comment_icon, R.string.chat_header_comment, 0);
        // The fields outlive a destroyed view, so onCreateView can run again on the same instance;
        // clearing first keeps the header list at two entries instead of letting it grow.
        headers.clear();
        headers.add(remindEntry);
        headers.add(commentEntry);

        adapter = new ChatListAdapter(getActivity(), chats);
        adapter.setHeaders(headers);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Object item = adapter.getItem(position);
                // Header rows are recognised by identity with the entries created above. The badge
                // is zeroed here, but the next loadChats rereads the counts from the managers.
                if (item == remindEntry) {
                    remindEntry.setUnreadCount(0);
                    startActivity(new Intent(getActivity(), ActivityRemindActivity.class));
                } else if (item == commentEntry) {
                    commentEntry.setUnreadCount(0);
                    startActivity(new Intent(getActivity(), CommentHistoryActivity.class));
                } else if (item instanceof ChatSession) {
                    openChat((ChatSession) item);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                Object item = adapter.getItem(position);
                if (item instanceof ChatSession) {
                    confirmDelete((ChatSession) item);
                    return true;
                }
                // Header rows return false, so the long press is not consumed.
                return false;
            }
        });

        loadChats();
        if (pendingPeer != null) {
            openPendingPeer();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        pendingRefresh = false;
        loadChats();
    }

    /** Rereads the sessions from the database and the reminder count. */
    public void loadChats() {
        // adapter is null until the first onCreateView, and EventBus events or setPendingRefresh
        // can call this method before then; the early return keeps it from touching views that do
        // not exist yet.
        if (adapter == null) {
            return;
        }
        chats.clear();
        ArrayList<ChatSession> items = ChatMessageManager.getInstance().getThreadItems();
        // A null result from getThreadItems is treated as no sessions.
        if (items != null) {
            chats.addAll(items);
        }
        remindEntry.setUnreadCount(PublishManager.getInstance().getRemindCount());
        // The comments badge adds two counts: for example, 3 comments and 2 likes show 5.
        commentEntry.setUnreadCount(CommentManager.getInstance().getCommentCount() + CommentManager.getInstance().getLikeCount());
        adapter.notifyDataSetChanged();
        // Only sessions decide whether the empty view shows; the two header rows are always
        // present and do not count.
        emptyView.setVisibility(chats.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** EventBus: a message was sent or failed, or a thread was cleared. */
    public void onEventMainThread(MessageEvent event) {
        // EventBus delivers this on the main thread, where the adapter and views can be updated
        // directly.
        loadChats();
    }

    private void openPendingPeer() {
        LocalMessage message = pendingPeer;
        // pendingPeer is cleared before the chat starts, so the same notification opens only once
        // even if onCreateView runs again later.
        pendingPeer = null;
        // Group messages open by group id. A private message needs a sender, and without one
        // nothing opens.
        if (message.isGroupChat()) {
            ChatMessageActivity.startGroupChat(getActivity(), message.getGroupId());
        } else if (message.getSender() != null) {
            ChatMessageActivity.startUserChat(getActivity(), message.getSender().getUserId());
        }
    }

    private void openChat(ChatSession chat) {
        if (chat.isGroup()) {
            ChatMessageActivity.startGroupChat(getActivity(), chat.getTarget().getId());
        } else {
            ChatMessageActivity.startUserChat(getActivity(), chat.getTarget().getId());
        }
    }

    private void confirmDelete(final ChatSession chat) {
        // Nothing is removed until the delete button is pressed; cancel only dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.chat_delete_session_confirm)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clearThread removes group messages (type 1), resetThread private ones.
                        if (chat.isGroup()) {
                            ChatMessageManager.getInstance().clearThread(chat.getTarget().getId());
                        } else {
                            ChatMessageManager.getInstance().resetThread(chat.getTarget().getId());
                        }
                        // The sessions are reread so the deleted conversation leaves the list at
                        // once.
                        loadChats();
                    }
                })
                .show();
    }
}
