/*
 * Lets the user pick friends from the cached friend list and then either returns them to the
 * caller or asks GroupManager to create a group chat, depending on the action_type extra. Friends
 * are loaded on a worker thread into allSortUsers, copied into filteredUsers sorted by sortKey,
 * and shown by SelectUserAdapter, which also reads disabledUsers and selectedUserMap. Tapping a
 * row toggles it in both selectedUsers and selectedUserMap, which must stay in step; the
 * horizontal strip shows selectedUsers and removes from both collections. Group creation finishes
 * asynchronously: groupHandler is registered with GroupManager in onCreate, removed in onDestroy,
 * and ends the activity with result 7101 once a GroupInfo arrives.
 */
package com.sysato.me.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.ShareObject;
import com.sysato.me.model.vo.SortUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common2.GenericErrorInfo;
import com.sysato.me.ui.activity.group.GroupListActivity;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketBase;
import com.sysato.me.ui.adapter.HorizontalUserAdapter;
import com.sysato.me.ui.adapter.SelectUserAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FriendSelectActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Button                                       backBtn;
    private TextView                                     titleTv;
    private Button                                       doneBtn;
    private EditText                                     searchEt;
    private HorizontalListView                           horizontalListView;
    private ListView                                     listView;
    private SelectUserAdapter                            listAdapter;
    private HorizontalUserAdapter horizontalAdapter;

    private GroupManager                                 groupManager;
    /**
     * Every loaded friend, wrapped for sorting; it is never filtered, and after loading it is
     * written only on the UI thread.
     */
    private ArrayList<SortUserInfo>                      allSortUsers        = new ArrayList<>();
    /**
     * Backing list of the list adapter, refilled in place with clear and addAll so the adapter
     * keeps the same reference; onItemClick indexes into it by row id.
     */
    private ArrayList<SortUserInfo>                      filteredUsers       = new ArrayList<>();
    /**
     * Section headers shown above the list only while the search box is empty; filled once in
     * initData according to actionType.
     */
    private ArrayList<SelectUserAdapter.SectionHeader>   headerItems         = new ArrayList<>();

    /**
     * Users from the "disable_users" extra, keyed by user id; taps on them are ignored, and
     * finishWithSelection adds them to new group members.
     */
    private HashMap<Long, UserInfo>                      disabledUsers       = new HashMap<>();
    /**
     * Id lookup for the adapter and for toggling; it must hold exactly the users in selectedUsers,
     * so every add or remove touches both.
     */
    private HashMap<Long, UserInfo>                      selectedUserMap     = new HashMap<>();
    /**
     * Selection in tap order; it backs the horizontal strip and is what gets returned or turned
     * into group members.
     */
    private ArrayList<UserInfo>                          selectedUsers       = new ArrayList<>();

    /**
     * Chooses title, headers and done behaviour: 0, 3 and 4 go through finishWithSelection, 1 and
     * 2 return users with result 7102, and any other value leaves the done button with no action.
     */
    private int                                          actionType          = 0;

    /**
     * Both are only forwarded to GroupListActivity when the header with tag 1 is tapped.
     */
    private ShareObject                                  shareObject;
    private RedPacketBase                                redPacket;

    private RelativeLayout horizontalLayout;

    /**
     * Re-filters on every change, reading the trimmed text from the field itself, so leading and
     * trailing spaces never affect matching.
     */
    private TextWatcher                                  searchWatcher       = new TextWatcher() {

                                                                                 @Override
                                                                                 public void onTextChanged(CharSequence s,
                                                                                         int start, int before, int count) {
                                                                                     filterUsers(searchEt.getText().toString().trim());
                                                                                 }

                                                                                 @Override
                                                                                 public void beforeTextChanged(
                                                                                         CharSequence s, int start,
                                                                                         int count, int after) {
                                                                                 }

                                                                                 @Override
                                                                                 public void afterTextChanged(
                                                                                         Editable s) {
                                                                                 }
                                                                             };


    /**
     * Rebuilds filteredUsers from allSortUsers and does nothing until friends have loaded. An
     * empty query restores the headers and the full sorted list. Any other query hides the headers
     * and keeps users whose display name contains it as a case-sensitive substring, e.g. "an"
     * keeps "Dan" but not "Anna". If nothing matches, the list is left empty.
     */
    private void filterUsers(String filter) {
        if (allSortUsers.isEmpty()) {
            return;
        }

        filteredUsers.clear();

        if (TextUtils.isEmpty(filter)) {
            listAdapter.setHeaders(headerItems);
            filteredUsers.addAll(allSortUsers);
            sortFilteredUsers();
        } else {
            listAdapter.setHeaders(null);

            synchronized (allSortUsers) {
                List<SortUserInfo> filtered = new ArrayList<>();

                for (SortUserInfo sortUser : allSortUsers) {
                    if (sortUser.userInfo.getDisplayName().contains(filter)) {
                        filtered.add(sortUser);
                    }
                }

                if (!filtered.isEmpty()) {
                    filteredUsers.addAll(filtered);
                    sortFilteredUsers();
                }
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Ascending order by sortKey through its compareTo; the sort is done in place on
     * filteredUsers, so the adapter only needs notifyDataSetChanged afterwards.
     */
    private void sortFilteredUsers() {
        Collections.sort(filteredUsers, new Comparator<SortUserInfo>() {

            @Override
            public int compare(SortUserInfo lhs, SortUserInfo rhs) {
                return lhs.sortKey.compareTo(rhs.sortKey);
            }
        });
    }

    /**
     * Receives GroupManager messages on the main thread. Both handled codes first dismiss the
     * loading shown by createGroup. On 400007 an Integer payload is turned into text by
     * GenericErrorInfo, with the unknown-error string as fallback; any other payload shows a fixed
     * string.
     */
    private Handler groupHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 400006: {
                dismissLoading();
                if (msg.obj instanceof GroupInfo) {
                    GroupInfo groupInfo = (GroupInfo) msg.obj;
                    Intent intent = new Intent();
                    intent.putExtra("chat_type", 1);
                    intent.putExtra("chat_peer", groupInfo);
                    // Result 7101 with chat_type 1 hands the new group back as chat_peer;
                    // finishWithSelection uses the same code with chat_type 0 for a single user.
                    setResult(7101, intent);
                    finish();
                }
            }
                break;
            case 400007: {
                dismissLoading();
                if (msg.obj instanceof Integer) {
                    ToastUtils.showToast(new GenericErrorInfo((Integer) msg.obj, FriendSelectActivity.this).getErrorMessage(R.string.alert_error_info_unknow_error));
                } else {
                    ToastUtils.showToast(R.string.group_detail_group_head_text);
                }
            }
                break;
            }
        }
    };

    /**
     * The strip's adapter is built on selectedUsers, so position indexes that list directly; the
     * user is removed from both collections and the strip is hidden once nothing is left.
     */
    private AdapterView.OnItemClickListener horizontalItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedUsers.size() > 0) {
                UserInfo userInfo = selectedUsers.get(position);
                selectedUsers.remove(userInfo);
                selectedUserMap.remove(userInfo.getUserId());
                updateDoneButton();
                if (selectedUsers.size() <= 0) {
                    horizontalLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Views are looked up before initData because initData sets the title and the adapters on
     * them; the handler is added last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);

        initViews();
        initData();

        groupManager = GroupManager.getInstance();
        groupManager.addListener(groupHandler);
    }

    @Override
    protected void onDestroy() {
        groupManager.removeListener(groupHandler);
        super.onDestroy();
    }

    private void initViews() {
        backBtn = (Button) findViewById(R.id.select_friend_back_btn);
        backBtn.setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.select_friend_title_tv);
        doneBtn = (Button) findViewById(R.id.select_friend_done_btn);
        // Stays disabled until updateDoneButton sees at least one selection.
        doneBtn.setEnabled(false);
        doneBtn.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.select_friend_listview);
        listView.setOnItemClickListener(this);
        // Hides the keyboard on any touch, but returns false so scrolling and item clicks still
        // reach the list.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return false;
            }
        });

        searchEt = (EditText) findViewById(R.id.list_select_search_et);
        searchEt.addTextChangedListener(searchWatcher);

        horizontalLayout = (RelativeLayout) findViewById(R.id.select_friend_horizontal_rl);
        horizontalLayout.setVisibility(View.GONE);
        horizontalListView = (HorizontalListView) findViewById(R.id.select_friend_horizontal_lv);
        horizontalListView.setOnItemClickListener(horizontalItemClickListener);
    }

    /**
     * Reads the extras and wires the adapter to the shared collections, so later in-place changes
     * show after notifyDataSetChanged. It then fills disabledUsers, builds headers and title for
     * actionType, and starts loading friends.
     */
    private void initData() {
        Intent intent = getIntent();
        actionType = intent.getIntExtra("action_type", 0);
        shareObject = (ShareObject) intent.getSerializableExtra("share_object");
        redPacket = (RedPacketBase) intent.getSerializableExtra("red_packet");

        listAdapter = new SelectUserAdapter(FriendSelectActivity.this, filteredUsers);
        listAdapter.setHeaders(headerItems);
        listAdapter.setDisabledUsers(disabledUsers);
        listAdapter.setSelectedUsers(selectedUserMap);

        // Unchecked cast of the extra; if it is null or empty, no user is disabled.
        ArrayList<UserInfo> userInfos = (ArrayList<UserInfo>) intent.getSerializableExtra("disable_users");
        if (userInfos != null && !userInfos.isEmpty()) {
            for (UserInfo userInfo : userInfos) {
                disabledUsers.put(userInfo.getUserId(), userInfo);
            }
        }

        // Header ids 1 and 2 are the tags onItemClick checks: 1 opens GroupListActivity, 2 starts
        // the face-to-face intent. Action 0 gets both headers, 3 only 2, 4 only 1, and 1 and 2 get
        // none.
        if (actionType == 0 || actionType == 3) {
            titleTv.setText(R.string.activity_title_create_group_chat);
            if (actionType != 3) {
                headerItems.add(new SelectUserAdapter.SectionHeader(
                        getString(R.string.activity_title_create_group_item),
                        1));
            }
            headerItems.add(new SelectUserAdapter.SectionHeader(getString(R.string.activity_title_create_group_f2f),
                    2));
        } else if (actionType == 1) {
            titleTv.setText(R.string.activity_title_activity_invitations);
        } else if (actionType == 4) {
            headerItems.add(new SelectUserAdapter.SectionHeader(
                    getString(R.string.activity_title_create_group_item),
                    1));
            titleTv.setText(R.string.common_select_contacts);
        } else if (actionType == 2) {
            titleTv.setText(R.string.group_member_list_add_member);
        }

        listView.setAdapter(listAdapter);

        loadFriends();

        horizontalAdapter = new HorizontalUserAdapter(this, selectedUsers);
        horizontalListView.setAdapter(horizontalAdapter);
    }

    /**
     * Reads the friend cache and wraps each user on a background thread, then swaps the result
     * into allSortUsers on the UI thread. A null or empty cache returns without touching the list.
     */
    private void loadFriends() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                ArrayList<UserInfo> users = FriendManager.getInstance().getCachedFriends();
                if (users == null || users.isEmpty()) {
                    return;
                }

                final List<SortUserInfo> sortUsers = new ArrayList<>();
                for (UserInfo userInfo : users) {
                    sortUsers.add(new SortUserInfo(userInfo));
                }

                // All changes to the shared lists happen here on the UI thread, the same thread
                // that runs filterUsers and the adapter.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        allSortUsers.clear();
                        if (sortUsers != null) {
                            allSortUsers.addAll(sortUsers);
                        }

                        // The visible list is rebuilt only while the search box is empty. With a
                        // query present, allSortUsers is updated but filteredUsers keeps its
                        // contents until the next text change calls filterUsers.
                        if (searchEt.getText().toString().trim().length() <= 0) {

                            filteredUsers.clear();
                            if (!allSortUsers.isEmpty()) {
                                filteredUsers.addAll(allSortUsers);
                                sortFilteredUsers();
                            }

                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.select_friend_back_btn: {
            onBackPressed();
        }
            break;
        case R.id.select_friend_done_btn: {
            hideKeyboard();

            // Done with nothing selected acts like back, so no result is set.
            if (selectedUsers.size() <= 0) {
                onBackPressed();
                return;
            }

            if (actionType == 0 || actionType == 3) {
                finishWithSelection();
            } else if (actionType == 1 || actionType == 2) {
                returnSelectedUsers();
            } else if (actionType == 4) {
                finishWithSelection();
            }

        }
            break;
        }
    }

    /**
     * Exactly one selection and no disabled users returns that user as a one-to-one chat peer
     * without creating a group. Otherwise the members are the selected users in tap order followed
     * by every non-null disabled user, in HashMap order, and a group is created. For example, one
     * selection plus two disabled users gives three members.
     */
    private void finishWithSelection() {
        if (selectedUsers.size() == 1 && disabledUsers.isEmpty()) {
            Intent intent = new Intent();
            intent.putExtra("chat_type", 0);
            intent.putExtra("chat_peer", selectedUsers.get(0));
            setResult(7101, intent);
            finish();
        } else {
            ArrayList<UserInfo> members = new ArrayList<>(selectedUsers);
            if (disabledUsers != null && !disabledUsers.isEmpty()) {
                for (long userId : disabledUsers.keySet()) {
                    UserInfo userInfo = disabledUsers.get(userId);
                    if (userInfo != null) {
                        members.add(userInfo);
                    }
                }
            }

            createGroup(members);
        }

    }

    private void returnSelectedUsers() {
        Intent intent = new Intent();
        // ArrayList is Serializable, so the whole selection travels as one extra under "users".
        intent.putExtra("users", selectedUsers);
        setResult(7102, intent);
        finish();
    }

    /**
     * The loading shown here is dismissed by groupHandler on either reply. The name joins the
     * nicknames of the first members with commas, e.g. members A, B, C, D give "A,B,C", while all
     * members are passed to createChatGroup.
     */
    private void createGroup(ArrayList<UserInfo> userInfos) {
        showLoading();

        // group name is built from the first three nicknames
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        for (UserInfo userInfo : userInfos) {
            if (count > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(userInfo.getNickName());

            // Pre-increment makes count reach 3 right after the third name, so the loop stops
            // before a fourth is appended.
            if (++count >= 3) {
                break;
            }
        }

        groupManager.createChatGroup(userInfos, stringBuilder.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogManager.info("FriendSelectActivity", "onItemClick: " + position );
        // negative ids belong to the header items
        if (id < 0) {
            SelectUserAdapter.ViewHolder holder = (SelectUserAdapter.ViewHolder) view.getTag();
            // The holder's tag is compared with the header ids 1 and 2 given in initData.
            int tag = (Integer) holder.getTag();
            if (tag == 1) {
                Intent intent = new Intent(FriendSelectActivity.this, GroupListActivity.class);
                intent.putExtra("group_list_use_for", GroupListActivity.MODE_VIEW);
                if (shareObject != null) {
                    intent.putExtra("share_info", shareObject);
                }
                if(redPacket != null){
                    intent.putExtra("red_packet", redPacket);
                }
                startActivity(intent);
            } else if (tag == 2) {
                startActivity(new Intent("com.sysato.me.ui.activity.account.FACETOFACE_CREATE_GROUP_INTRACIRCLE_MARKET"));
            }
        } else {
            // The adapter's row id, not position, is used as the index into filteredUsers.
            SortUserInfo sortUser = filteredUsers.get((int) id);

            UserInfo userInfo = sortUser.userInfo;
            if (userInfo != null) {
                // Taps on disabled users change nothing, not even the done button.
                if (!disabledUsers.containsKey(userInfo.getUserId())) {
                    // The map decides whether this is a select or a deselect. Removal uses the
                    // stored object, so List.remove finds the same instance that was added.
                    UserInfo selectedUser = selectedUserMap.get(userInfo.getUserId());
                    if (selectedUser == null) {
                        selectedUsers.add(userInfo);
                        selectedUserMap.put(userInfo.getUserId(), userInfo);
                    } else {
                        selectedUsers.remove(selectedUser);
                        selectedUserMap.remove(selectedUser.getUserId());
                    }

                    updateDoneButton();
                    if (selectedUsers.size() > 0) {
                        horizontalLayout.setVisibility(View.VISIBLE);
                        // Scrolls the strip to the most recently added user.
                        horizontalListView.setSelection(selectedUsers.size() - 1);
                    } else {
                        horizontalLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows the selection count in the label, e.g. three selections give the common_ok text
     * followed by "(3)". Both adapters are refreshed because they draw from the shared selection
     * collections.
     */
    private void updateDoneButton() {
        if (selectedUsers.isEmpty()) {
            doneBtn.setEnabled(false);
            doneBtn.setText(getString(R.string.common_ok));
        } else {
            String text = getString(R.string.common_ok) + "(" + selectedUsers.size() + ")";
            doneBtn.setText(text);
            doneBtn.setEnabled(true);
        }

        listAdapter.notifyDataSetChanged();
        horizontalAdapter.notifyDataSetChanged();
    }
}
