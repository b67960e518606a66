/*
 * Lets the user pick a chat to send a shared item, a red packet or a split packet to, from the
 * existing chat sessions or from a new-chat screen. The payload comes from the launching intent or
 * from saved state, and the session list is loaded off the main thread by LoadContactsTask. Typing
 * in the search field filters that list. Picking a row, or a peer returned by the new-chat screen,
 * opens a ChatMessageActivity through openNewChat for users or openChat for groups, which forward
 * whichever payload is set.
 */
package com.sysato.me.ui.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.chat.message.ChatSession;
import com.sysato.me.chat.message.ChatTarget;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.ShareObject;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.ChatListAdapter;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketRecord;
import com.sysato.me.ui.base.WZActivity;

import java.util.ArrayList;

/**
 * At most one payload field is expected to be set, because openNewChat, openChat and onClick each
 * pick the first non-null one in the order shareObject, redPacket, splitPacket.
 */
public class ShareSelectActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View clearSearchButton;
    private EditText searchEditView;
    private TextView titleView;
    private ListView listView;
    private View headerView;
    private RelativeLayout createChatLayout;

    private ShareObject shareObject;
    private RedPacketBase redPacket;
    private RedPacketRecord splitPacket;

    private ChatListAdapter adapter;
    /**
     * The adapter is bound to this same list instance, so filtering and loading refill it in place
     * and then notify the adapter rather than replacing it; contactList keeps the full unfiltered
     * set.
     */
    private ArrayList<ChatSession> displayList = new ArrayList<ChatSession>();
    private ArrayList<ChatSession> contactList = new ArrayList<ChatSession>();

    public static void start(Activity activity, ShareObject obj) {
        Intent intent = new Intent(activity, ShareSelectActivity.class);

        intent.putExtra("share_obj", obj);
        activity.startActivity(intent);
    }

    public static void startWithRedPacket(Activity activity, RedPacketBase packet) {
        Intent intent = new Intent(activity, ShareSelectActivity.class);
        intent.putExtra("red_packet", packet);
        activity.startActivity(intent);
    }

    /**
     * Used when the caller needs a result; onBackPressed always sets RESULT_OK, so the caller gets
     * that even when the user leaves without choosing.
     */
    public static void startForResultWithRedPacket(Activity activity, RedPacketBase packet, int requestCode) {
        Intent intent = new Intent(activity, ShareSelectActivity.class);
        intent.putExtra("red_packet", packet);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithSplitPacket(Activity activity, RedPacketRecord packet) {
        Intent intent = new Intent(activity, ShareSelectActivity.class);
        intent.putExtra("split_packet", packet);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_select);

        // initViews must run first because clearLoadingState sets the adapter on the listView it
        // finds.
        initViews();
        clearLoadingState();

        // On recreation the saved payload wins over the intent extras; any key that was never
        // saved reads back as null.
        if (savedInstanceState != null) {
            shareObject = (ShareObject) savedInstanceState.getSerializable("share_obj");
            redPacket = (RedPacketBase) savedInstanceState.getSerializable("red_packet");
            splitPacket = (RedPacketRecord) savedInstanceState.getSerializable("split_packet");
        }
        else {
            shareObject = (ShareObject) getIntent().getSerializableExtra("share_obj");
            redPacket = (RedPacketBase) getIntent().getSerializableExtra("red_packet");
            splitPacket = (RedPacketRecord) getIntent().getSerializableExtra("split_packet");
        }

        new LoadContactsTask().execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null payloads are stored, which keeps the "first non-null wins" dispatch the
        // same after recreation.
        if (shareObject != null) {
            outState.putSerializable("share_obj", shareObject);
        }
        if (redPacket != null) {
            outState.putSerializable("red_packet", redPacket);
        }
        if (splitPacket != null) {
            outState.putSerializable("split_packet", splitPacket);
        }
    }

    private void clearLoadingState() {
        adapter = new ChatListAdapter(this, displayList);
        listView.setAdapter(adapter);
    }

    private void initViews() {
        ((Button) findViewById(R.id.share_select_back_btn)).setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.share_select_title_tv);
        // Clearing and then requesting focus on the title moves focus away from the search field,
        // so the clear button starts hidden and the keyboard is not raised.
        titleView.clearFocus();
        titleView.requestFocus();

        searchEditView = (EditText) findViewById(R.id.quick_search_editview);
        searchEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs on every edit, including the empty string set by the clear
                // button, which restores the full list.
                filterContacts(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEditView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear button is looked up further down in this method; the listener only
                // reads it when focus changes, after initViews has finished.
                clearSearchButton.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });

        clearSearchButton = findViewById(R.id.quick_search_editview_clear);
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to empty fires onTextChanged, so the full list and the header
                // come back before focus returns to the field.
                searchEditView.setText("");
                searchEditView.clearFocus();
                searchEditView.requestFocus();
            }
        });

        listView = (ListView) findViewById(R.id.share_select_listview);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearSearchFocus();
                // Returning false leaves the touch unconsumed, so scrolling and item clicks still
                // work after focus is taken off the search field.
                return false;
            }
        });

        headerView = LayoutInflater.from(this).inflate(R.layout.layout_share_select_list_header_view, null);
        listView.addHeaderView(headerView);

        createChatLayout = (RelativeLayout) headerView.findViewById(R.id.share_select_create_chat_layout);
        createChatLayout.setOnClickListener(this);
    }

    private void clearSearchFocus() {
        if (searchEditView.isFocused()) {
            hideKeyboard();
            titleView.clearFocus();
            titleView.requestFocus();
        }
    }

    private void filterContacts(String filterStr) {
        // The header is always removed first, so re-adding it for an empty query never puts two
        // copies in the list, and the create-chat row stays hidden while a filter is active.
        listView.removeHeaderView(headerView);
        if (TextUtils.isEmpty(filterStr)) {
            listView.addHeaderView(headerView);

            displayList.clear();
            displayList.addAll(contactList);

            adapter.notifyDataSetChanged();
        }
        else {
            synchronized (contactList) {
                ArrayList<ChatSession> tmpList = new ArrayList<ChatSession>();
                for (ChatSession item : contactList) {
                    ChatTarget target = item.getTarget();
                    // The match is a case-sensitive substring test on the target name, so "Al"
                    // keeps "Alice" and "Sal" but not "alice"; sessions with no target are
                    // dropped.
                    if (target != null && target.getName().contains(filterStr)) {
                        tmpList.add(item);
                    }
                }

                displayList.clear();
                displayList.addAll(tmpList);

                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onContactSelected(int index) {
        // The index is the adapter item id that onItemClick passes in; a session with no target is
        // ignored.
        if (displayList == null || displayList.size() < index) {
            return;
        }

        ChatSession sessionItem = displayList.get(index);
       if (sessionItem.getTarget() == null) {
           return;
       }

       // Group sessions go to openChat with the target id as the chat id, and all other sessions
       // go to openNewChat as a user id.
       if (sessionItem.isGroup()) {
           openChat(sessionItem.getTarget().getId());
       }
        else {
            openNewChat(sessionItem.getTarget().getId());
       }
    }

    private void openNewChat(long userId) {
        // Example: if both shareObject and redPacket were set, only the share object would be
        // sent, because of the else-if order.
        if (shareObject != null) {
            ChatMessageActivity.startUserChatWithShare(this, userId, shareObject);
        }
        else if (redPacket != null) {
            ChatMessageActivity.startUserChatWithRedPacket(this, userId, redPacket);
        }
        else if (splitPacket != null) {
            ChatMessageActivity.startUserChatWithSplitRedPacket(this, userId, splitPacket);
        }
        else {
            ChatMessageActivity.startUserChat(this, userId);
        }
    }

    private void openChat(long chatId) {
        if (shareObject != null) {
            ChatMessageActivity.startGroupChatWithShare(this, chatId, shareObject);
        }
        else if (redPacket != null) {
            ChatMessageActivity.startGroupChatWithRedPacket(this, chatId, redPacket);
        }
        else if (splitPacket != null) {
            ChatMessageActivity.startGroupChatWithSplitRedPacket(this, chatId, splitPacket);
        }
        else {
            ChatMessageActivity.startGroupChat(this, chatId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_select_back_btn:
                onBackPressed();
                break;

            case R.id.share_select_create_chat_layout:
                // The new-chat screen is opened by an implicit action with action_type 4, and it
                // gets only the share object or the red packet; a split packet is not passed to
                // it.
                Intent intent = new Intent("com.sysato.me.ui.activity.friend.SELECT_FRIEND_INTRACIRCLE_MARKET");
                intent.putExtra("action_type", 4);

                if (shareObject != null) {
                    intent.putExtra("share_object", shareObject);
                }
                else if (redPacket != null) {
                    intent.putExtra("red_packet", redPacket);
                }

                // The peer chosen there comes back through onActivityResult, which checks result
                // code 7101 rather than this request code.
                startActivityForResult(intent, 7001);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the superclass finishes the activity, so it reaches a caller
        // that used startForResultWithRedPacket.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 7101: {
                // chat_type 0 carries a user peer, 1 a group peer
                Bundle bundle = data.getExtras();
                int peerType = bundle.getInt("chat_type");
                if (peerType == 0) {
                    // The same "chat_peer" key holds a UserInfo or a GroupInfo, depending on
                    // chat_type; any other chat_type value opens nothing.
                    UserInfo userInfo = (UserInfo) bundle.getSerializable("chat_peer");
                    if (userInfo != null) {
                        openNewChat(userInfo.getUserId());
                    }
                }
                else if (peerType == 1) {
                    GroupInfo groupInfo = (GroupInfo) bundle.getSerializable("chat_peer");
                    if (groupInfo != null) {
                        openChat(groupInfo.getId());
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows such as the create-chat row report a negative id from the list's
        // header-wrapping adapter, so they are skipped here; their clicks are handled by the
        // header's own click listener.
        if (id < 0) {
            return;
        }

        onContactSelected((int) id);
    }

    private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<ChatSession>> {

        @Override
        protected ArrayList<ChatSession> doInBackground(Void... params) {
            // A null result, like an empty one, clears both lists in showContacts.
            if (ChatMessageManager.getInstance() == null) {
                return null;
            }

            // This runs on a background thread; the list it returns is only copied into the
            // activity's lists later, on the main thread.
            return ChatMessageManager.getInstance().getThreadItems();
        }

        @Override
        protected void onPostExecute(ArrayList<ChatSession> serverContacts) {
            // onPostExecute runs on the main thread, so showContacts can change the lists and
            // notify the adapter directly.
            showContacts(serverContacts);
        }

        protected void showContacts(ArrayList<ChatSession> newServerContacts) {
            super.onPostExecute(newServerContacts);

            // Both lists are reset and filled with the whole loaded set, so any search text
            // already typed is not applied to the newly loaded rows.
            contactList.clear();
            displayList.clear();

            if (newServerContacts != null && !newServerContacts.isEmpty()) {
                contactList.addAll(newServerContacts);
                displayList.addAll(newServerContacts);
            }

            // Notifying the adapter even when nothing was loaded makes it redraw the now-empty
            // list.
            adapter.notifyDataSetChanged();
        }
    }
}
