/*
 * Shows the user's groups in a sorted, letter-indexed list with a search box, in one of three
 * modes read from the intent: view, select or forward. onCreate reads the mode and any share, red
 * packet or forward payload, binds the views, then starts an AsyncTask that wraps each GroupInfo
 * from GroupManager in a SortGroup. The loaded groups go into allGroups; displayGroups is the
 * filtered copy, sorted by sortKey, that the adapter shows. Typing in the search box refilters
 * displayGroups on every change, and the side bar jumps to the first group whose key starts with
 * the touched letter. Manager messages 400001, 400004 and 400005 reload the list. Tapping a group
 * opens its chat, carrying any share or red packet, or in forward mode asks for confirmation and
 * sends a copy of the message.
 */
package com.sysato.me.ui.activity.group;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.chat.message.LocalMessage;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.ui.adapter.GroupSortAdapter;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.ShareObject;
import com.sysato.me.model.vo.SortGroup;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.ui.view.WzAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupListActivity extends WZActivity implements View.OnClickListener {
    /**
     * Values accepted in the "group_list_use_for" extra; readIntentData falls back to MODE_SELECT
     * when the extra is absent.
     */
    public static int MODE_VIEW = 0;
    public static int MODE_SELECT = 1;
    public static int MODE_FORWARD = 2;

    private Button backButton;
    private ImageView addButton;
    private EditText searchEdit;
    private View searchClearButton;
    private StickyListHeadersListView listView;
    private ListSideBar sideBar;
    private TextView sortHintView;
    private View applyHeaderView;
    private ImageView applyRemindView;

    /**
     * Read before the views are bound, because it decides the item click listener, the empty-view
     * icon and whether the add button shows.
     */
    private int listMode;
    private GroupSortAdapter groupAdapter;
    private GroupManager dataManager;

    /**
     * allGroups holds every loaded group, while displayGroups is the subset shown; the adapter is
     * constructed over displayGroups, so code edits that list and then calls notifyDataSetChanged.
     */
    private ArrayList<SortGroup> allGroups = new ArrayList<SortGroup>();
    private ArrayList<SortGroup> displayGroups = new ArrayList<SortGroup>();

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onDataMessage(msg);
        }
    };

    private LocalMessage forwardMessage;
    private ShareObject shareObject;
    private RedPacketBase redPacket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_list);

        dataManager = GroupManager.getInstance();
        dataManager.addListener(messageHandler);
        // The order matters: readIntentData creates the adapter and sets listMode before
        // clearLoadingState uses them, and clearLoadingState creates applyRemindView before
        // updateRemindVisibility touches it.
        readIntentData();
        clearLoadingState();
        loadGroups();
        updateRemindVisibility();
    }

    @Override
    protected void onDestroy() {
        dataManager.removeListener(messageHandler);

        super.onDestroy();
    }

    private void clearLoadingState() {
        backButton = (Button)findViewById(R.id.activity_group_list_back_btn);
        backButton.setOnClickListener(this);

        addButton = (ImageView)findViewById(R.id.activity_group_list_add_btn);
        addButton.setOnClickListener(this);

        searchEdit = (EditText)findViewById(R.id.quick_search_editview);
        searchEdit.addTextChangedListener(searchWatcher);

        searchClearButton = findViewById(R.id.quick_search_editview_clear);
        searchClearButton.setOnClickListener(this);

        sideBar = (ListSideBar)findViewById(R.id.activity_group_list_side_bar);
        sideBar.setOnTouchingLetterChangedListener(sideBarListener);

        sortHintView = (TextView)findViewById(R.id.activity_group_list_sort_tv);
        // The large letter hint stays hidden until the side bar is touched.
        sortHintView.setVisibility(View.INVISIBLE);

        listView = (StickyListHeadersListView)findViewById(R.id.activity_group_list);

        // Touching the list hides the keyboard; returning false still lets the list scroll and
        // receive item clicks.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GroupListActivity.this.hideKeyboard();
                return false;
            }
        });
        if (listMode == MODE_FORWARD) {
            listView.setOnItemClickListener(forwardItemClickListener);
        } else {
            listView.setOnItemClickListener(normalItemClickListener);
        }

        WZListEmptyView emptyView = (WZListEmptyView)findViewById(R.id.activity_group_list_empty_view);
        emptyView.setTitleText(R.string.group_list_empty_hint);
        listView.setEmptyView(emptyView);

        if (listMode == MODE_SELECT) {
            emptyView.setIconResource(R.drawable.list_empty_view_create_record_icon);
            addButton.setVisibility(View.VISIBLE);
        } else {
            emptyView.setIconResource(R.drawable.list_empty_view_icon);
            addButton.setVisibility(View.GONE);
        }

        // The header is added before setAdapter, so it occupies list position 0, which
        // normalItemClickListener treats as the apply entry.
        createApplyHeader();
        listView.addHeaderView(applyHeaderView);

        listView.setAdapter(groupAdapter);
    }

    private void readIntentData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        listMode = intent.getIntExtra("group_list_use_for", MODE_SELECT);
        groupAdapter = new GroupSortAdapter(this, displayGroups);

        shareObject = (ShareObject)intent.getSerializableExtra("share_info");
        redPacket = (RedPacketBase)intent.getSerializableExtra("red_packet");

        // The forward payload comes from the extras bundle and is read only in forward mode.
        if (listMode == MODE_FORWARD) {
            forwardMessage = (LocalMessage)bundle.getSerializable("forward_message");
        }
    }

    private void updateRemindVisibility() {
        int groupAppCount = dataManager.getTotalApplyCount();
        // The apply badge shows when the manager reports a positive count; onResume repeats this
        // check so the badge updates when the user returns to this screen.
        if (groupAppCount > 0) {
            applyRemindView.setVisibility(View.VISIBLE);
        } else {
            applyRemindView.setVisibility(View.GONE);
        }
    }

    private void createApplyHeader() {
        applyHeaderView = LayoutInflater.from(this).inflate(R.layout.new_member_apply_group_layout, null);
        applyRemindView = (ImageView)applyHeaderView.findViewById(R.id.activity_group_list_application_remind);
    }

    private void loadGroups() {
        // The group query runs on a background thread; the lists and the adapter are changed only
        // in onPostExecute on the UI thread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return queryGroups((Void[])params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyGroups((List<SortGroup>)result);
            }

            protected List<SortGroup> queryGroups(Void ... params) {
                List<GroupInfo> groupList = dataManager.getGroups();
                // Null signals "no groups"; applyGroups treats null and an empty list alike and
                // leaves allGroups empty.
                if ((null == groupList) || groupList.isEmpty()) {
                    return null;
                }

                List<SortGroup> displayList = new ArrayList<SortGroup>();
                for (GroupInfo group : groupList) {
                    displayList.add(new SortGroup(group));
                }

                return displayList;
            }

            protected void applyGroups(List<SortGroup> param) {
                super.onPostExecute(param);

                // allGroups is replaced even during a search, so the next filter pass works on
                // fresh data.
                allGroups.clear();
                if ((param != null) && !param.isEmpty()) {
                    allGroups.addAll(param);
                }

                // While a search is active the filtered list stays as it is
                if (searchEdit.getText().toString().trim().length() > 0) {
                    // The newly loaded groups appear once the search text changes and filterGroups
                    // runs over the updated allGroups.
                    return;
                }

                displayGroups.clear();
                displayGroups.addAll(allGroups);

                // The list is sorted before the adapter is notified, so rows never show in load
                // order.
                sortGroups();

                groupAdapter.notifyDataSetChanged();
            }
        };

        task.execute(new Void[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateRemindVisibility();
    }

    private void sortGroups() {
        Collections.sort(displayGroups, new Comparator() {
            @Override
            public int compare(Object obj1, Object obj2) {
                return compareSortGroups((SortGroup)obj1, (SortGroup)obj2);
            }

            public int compareSortGroups(SortGroup groupInfo1, SortGroup groupInfo2) {
                // Plain String ordering by UTF-16 code, so a key starting with "B" (66) sorts
                // before one starting with "a" (97).
                return groupInfo1.sortKey.compareTo(groupInfo2.sortKey);
            }
        });
    }

    public void showForwardDialog(final GroupInfo group){
        // Send forwards the message, then always returns the group with RESULT_OK and closes, even
        // if forwardToGroup only showed a failure toast; Cancel just dismisses and leaves the list
        // open.
        new WzAlertDialog.WzAlertDialogBuilder(this)
                .setMessage(group.getName())
                .setTitleRes(R.string.common_forward_dialog_title)
                .setLeftButtonRes(R.string.common_text_send, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View which) {
                        forwardToGroup(group);
                        dialog.dismiss();

                        Intent result = new Intent();
                        result.putExtra("forward_to_group", group);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                })
                .setRightButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
                    @Override
                    public void onClick(Dialog dialog, View which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_group_list_back_btn:
                finish();
                break;

            case R.id.activity_group_list_add_btn:
                // Opens friend selection with action_type 3; its outcome is handled in
                // onActivityResult, which switches on the result code.
                Intent intent = new Intent("com.sysato.me.ui.activity.friend.SELECT_FRIEND_INTRACIRCLE_MARKET");
                Bundle bundle = new Bundle();
                bundle.putInt("action_type", 3);
                intent.putExtras(bundle);
                startActivityForResult(intent, 7001);
                break;

            case R.id.quick_search_editview_clear:
                // Clearing the text fires searchWatcher, which restores the full list.
                searchEdit.setText("");
                searchEdit.clearFocus();
                searchEdit.requestFocus();
                break;

            default:
                break;
        }
    }

    public void onDataMessage(Message msg) {
        switch (msg.what) {
            // A reload runs for each of these three codes, and every other code is ignored.
            case 400001:
                loadGroups();
                break;

            case 400004:
                loadGroups();
                break;

            case 400005:
                loadGroups();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode, not requestCode; 7101 carries "chat_type" (0 for a user, 1
        // for a group) and "chat_peer", and the chosen chat is opened carrying shareObject.
        switch (resultCode) {
            case 7101:
                Bundle bundle = data.getExtras();
                int selectType = bundle.getInt("chat_type");

                if (selectType == 0) {
                    UserInfo userExtra = (UserInfo)bundle.getSerializable("chat_peer");
                    if (userExtra != null) {
                        ChatMessageActivity.startUserChatWithShare(this, userExtra.getUserId(), shareObject);
                    }
                } else if (selectType == 1) {
                    GroupInfo groupExtra = (GroupInfo)bundle.getSerializable("chat_peer");
                    if (groupExtra != null) {
                        ChatMessageActivity.startGroupChatWithShare(this, groupExtra.getId(), shareObject);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void forwardToGroup(GroupInfo group) {
        ChatMessageManager cm = ChatMessageManager.getInstance();

        // Any missing piece, whether manager, message or group, counts as a failed forward.
        if ((cm == null) || (forwardMessage == null) || (group == null)) {
            ToastUtils.showToast(R.string.common_forward_failed);
            return;
        }

        // The original message is not sent; the factory builds a new LocalMessage from it, and
        // that copy goes to the group.
        LocalMessage message = cm.getMessageFactory().convert(forwardMessage);

        if (!cm.sendGroupMessageFromUser(group.getId(), message)) {
            ToastUtils.showToast(R.string.common_forward_failed);
        }
    }

    private AdapterView.OnItemClickListener normalItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the apply header added to the list
            if (position == 0) {
                Intent intent = new Intent(GroupListActivity.this.getBaseContext(), GroupApplyMembersActivity.class);
                intent.putExtra("view_from", 2);
                startActivity(intent);
            } else if (id >= 0) {
                // A share takes priority over a red packet, and only when neither is present does
                // a plain group chat open.
                if (GroupListActivity.this.shareObject != null) {
                    ChatMessageActivity.startGroupChatWithShare(GroupListActivity.this,
                            displayGroups.get((int) id).group.getId(),
                            GroupListActivity.this.shareObject);
                } else if (GroupListActivity.this.redPacket != null) {
                    ChatMessageActivity.startGroupChatWithRedPacket(GroupListActivity.this,
                            displayGroups.get((int)id).group.getId(),
                            GroupListActivity.this.redPacket);
                } else {
                    ChatMessageActivity.startGroupChat(GroupListActivity.this,
                            displayGroups.get((int)id).group.getId());
                }
            }
        }
    };

    private AdapterView.OnItemClickListener forwardItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Unlike normalItemClickListener, there is no position-0 branch; any non-negative id
            // indexes displayGroups directly.
            if (id >= 0) {
                if (GroupListActivity.this.displayGroups != null && GroupListActivity.this.displayGroups.size() > 0) {
                    GroupListActivity.this.showForwardDialog(GroupListActivity.this.displayGroups.get((int) id).group);
                }
            }
        }
    };

    /**
     * Linear scan over the sorted displayGroups returning the index of the first group whose
     * sortKey begins with the letter, or -1. For keys ["Apple", "Bee", "Bob"] and letter "B" it
     * returns 1. substring(0, 1) requires every sortKey to be non-empty.
     */
    public int findLetterPosition(String letter) {
        int position = 0;

        for (SortGroup sort : displayGroups) {
            if (sort.sortKey.substring(0, 1).compareTo(letter) == 0) {
                return position;
            }

            ++position;
        }

        return -1;
    }

    private ListSideBar.OnLetterChangedListener sideBarListener = new ListSideBar.OnLetterChangedListener() {
        @Override
        public void onLetterChanged(String letter) {
            sortHintView.setText(letter);
            sortHintView.setVisibility(View.VISIBLE);
            // Removing and re-posting the hide task means the hint disappears 1000 ms after the
            // last letter change rather than the first.
            hideHandler.removeCallbacks(hideSortHintTask);
            hideHandler.postDelayed(hideSortHintTask, 1000);

            int position = findLetterPosition(letter);
            if (-1 != position) {
                listView.setSelection(position);
            }
        }
    };

    /**
     * Used only to post and cancel hideSortHintTask.
     */
    private Handler hideHandler = new Handler() {
    };

    private Runnable hideSortHintTask = new Runnable() {
        @Override
        public void run() {
            sortHintView.setVisibility(View.GONE);
        }
    };

    private void filterGroups(String keyword) {
        // An empty keyword restores every group; otherwise the match is a case-sensitive substring
        // of the group name, so "Team" matches "Dev Team" but "team" does not.
        if (TextUtils.isEmpty(keyword)) {
            displayGroups.clear();
            displayGroups.addAll(allGroups);

            sortGroups();

            groupAdapter.notifyDataSetChanged();
            return;
        }

        // The filter pass holds the allGroups lock while reading it and rebuilding displayGroups.
        synchronized (allGroups) {
            ArrayList<SortGroup> groupList = new ArrayList<SortGroup>();
            for (SortGroup group : allGroups) {

                if (group.group.getName().contains(keyword)) {
                    groupList.add(group);
                }
            }

            displayGroups.clear();
            displayGroups.addAll(groupList);

            sortGroups();

            groupAdapter.notifyDataSetChanged();
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button follows the raw text, but the filter uses the trimmed text, so
            // typing only spaces shows the button while still listing every group.
            searchClearButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);

            filterGroups(s.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
