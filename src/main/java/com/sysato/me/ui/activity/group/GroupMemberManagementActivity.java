/*
 * Shows a group's members so the user can pick some for removal, then sends the picked set to
 * GroupManager. Each onResume reloads members on a background thread, drops the owner (and other
 * admins when the viewer is an admin), and stores the result in allMembers. The search box and
 * sortMembers then rebuild sortedMembers, the list the member adapter displays. Taps toggle a
 * member in two collections that must stay in step: selectedMembers, which is shared with the
 * adapter for check marks, and selectedUsers, which fills the horizontal strip. groupHandler is
 * registered in onCreate and removed in onDestroy, and it closes the screen or shows a toast when
 * GroupManager reports a result.
 */
package com.sysato.me.ui.activity.group;

import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.sysato.me.config.AppSettings;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.HorizontalUserAdapter;
import com.sysato.me.ui.adapter.GroupMemberAdapter2;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupMemberManagementActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView                titleView;
    private View                    searchClearButton;
    private EditText                searchEditView;
    private StickyListHeadersListView memberListView;
    private ListSideBar             sideBar;
    private TextView                sortTextView;

    private GroupMemberAdapter2         memberAdapter;
    private HorizontalUserAdapter       selectedMemberAdapter;

    private HorizontalListView          selectedMemberListView;
    private RelativeLayout              selectedMemberLayout;
    private Button                      doneButton;

    private GroupInfo               groupInfo;

    /**
     * The adapter holds this exact list, so it is always refilled in place with clear and addAll
     * and never replaced; sortMembers must run after each refill.
     */
    private ArrayList<SortGroupMember>   sortedMembers = new ArrayList<SortGroupMember>();
    /**
     * Complete member set from the last load, before any search filter; filterMembers uses it as
     * its source.
     */
    private ArrayList<SortGroupMember>   allMembers    = new ArrayList<SortGroupMember>();

    /**
     * Picked members keyed by user id. The LinkedHashMap keeps tap order, so submitSelection sends
     * members in the order they were picked.
     */
    private LinkedHashMap<Long, GroupMemberInfo> selectedMembers = new LinkedHashMap<Long, GroupMemberInfo>();

    /**
     * The same picks as UserInfo objects, shown in the horizontal strip; every add or remove must
     * also be applied to selectedMembers.
     */
    private ArrayList<UserInfo>         selectedUsers = new ArrayList<UserInfo>();

    private GroupManager            groupService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_managment);

        groupService = GroupManager.getInstance();
        // The listener is added before the null check below, but onDestroy removes it either way.
        groupService.addListener(groupHandler);

        // Saved state is read first, so a recreated activity keeps its group even if the intent
        // would now differ.
        if (savedInstanceState != null) {
            groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");

        } else {
            Intent intent = getIntent();
            groupInfo = (GroupInfo) intent.getSerializableExtra("group_info");
        }

        // Without a group there is nothing to load, so the screen closes before views and adapters
        // are built.
        if (groupInfo == null) {
            finish();
            return;
        }

        initViews();
        initAdapters();

        // Moving focus to the title keeps the search field from taking focus and opening the
        // keyboard on entry.
        titleView.clearFocus();
        titleView.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("group_info", groupInfo);
    }

    @Override
    protected void onResume() {
        // Members load on every resume, so the list is current after returning from another
        // screen.
        loadMembers();

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        groupService.removeListener(groupHandler);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.group_member_managment_title_tv);
        doneButton = (Button) findViewById(R.id.group_member_managment_done_btn);
        doneButton.setOnClickListener(this);

        Button button = (Button) findViewById(R.id.group_member_managment_back_btn);
        button.setOnClickListener(this);

        searchEditView = (EditText) findViewById(R.id.quick_search_editview);
        searchEditView.addTextChangedListener(searchWatcher);

        searchClearButton = findViewById(R.id.quick_search_editview_clear);
        searchClearButton.setOnClickListener(this);

        sideBar = (ListSideBar) findViewById(R.id.group_member_managment_side_bar);
        sortTextView = (TextView) findViewById(R.id.group_member_managment_sort_text);
        sideBar.setOnTouchingLetterChangedListener(sideBarListener);
        sortTextView.setVisibility(View.INVISIBLE);

        memberListView = (StickyListHeadersListView) findViewById(R.id.group_member_managment_list_view);
        memberListView.setOnItemClickListener(this);
        // Any touch on the list drops search focus. Returning false lets the list still scroll and
        // handle clicks.
        memberListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearSearchFocus();
                return false;
            }
        });

        selectedMemberLayout = (RelativeLayout) findViewById(R.id.group_member_managment_selected_member_layout);
        // The strip stays hidden until at least one member is picked.
        selectedMemberLayout.setVisibility(View.GONE);
        selectedMemberListView = (HorizontalListView) findViewById(R.id.group_member_managment_selected_member_horizontal_lv);
        selectedMemberListView.setOnItemClickListener(selectedItemClickListener);
    }

    /**
     * This only acts while the search field has focus, so ordinary list touches do not keep
     * calling hideKeyboard.
     */
    private void clearSearchFocus() {
        if (searchEditView.isFocused()) {
            hideKeyboard();

            titleView.clearFocus();
            titleView.requestFocus();
        }
    }

    private void initAdapters() {
        memberAdapter = new GroupMemberAdapter2(this, 2, sortedMembers);
        // The adapter reads the shared map directly, so it picks up check changes when
        // refreshDoneState notifies it.
        memberAdapter.setCheckedMembers(selectedMembers);
        memberListView.setAdapter(memberAdapter);

        selectedMemberAdapter = new HorizontalUserAdapter(this, selectedUsers);
        selectedMemberListView.setAdapter(selectedMemberAdapter);
    }

    private void loadMembers() {
        new AsyncTask<Void, Void, List<SortGroupMember>>() {
            @Override
            protected List<SortGroupMember> doInBackground(Void... params) {
                // Runs off the main thread. A null or empty result returns null, which
                // onPostExecute treats as an empty list.
                List<GroupMemberInfo> members = groupService.getGroupMembers(groupInfo.getId());
                if (members == null || members.isEmpty()) {
                    return null;
                }

                // Used only in the admin branch below, to decide whether other admins are hidden
                // too.
                GroupMemberInfo loginUserInfo = groupService.getGroupMember(AppSettings.getInstance().getUserId(), groupInfo.getId());

                // 群主不显示；当前用户是管理员时，其他管理员也不显示
                List<GroupMemberInfo> headerMembers = new ArrayList<GroupMemberInfo>();
                // Example: owner O, admins A1 and A2, member M1. When the viewer is an admin, only
                // [M1] is left; otherwise [A1, A2, M1] is left.
                for (GroupMemberInfo member : members) {
                    if (member.isGroupOwner()) {
                        headerMembers.add(member);

                    } else if (member.isGroupAdmin()) {
                        if (loginUserInfo.isGroupAdmin()) {
                            headerMembers.add(member);
                        }
                    }
                }
                // Removal is done in a second pass because members cannot be modified while the
                // loop above iterates it.
                if (!headerMembers.isEmpty()) {
                    for (GroupMemberInfo header : headerMembers) {
                        members.remove(header);
                    }
                }

                List<SortGroupMember> sortMembers = new ArrayList<SortGroupMember>();
                for (GroupMemberInfo member : members) {
                    sortMembers.add(new SortGroupMember(member));
                }
                return sortMembers;
            }

            @Override
            protected void onPostExecute(List<SortGroupMember> result) {
                super.onPostExecute(result);

                // allMembers is cleared even when the load returns nothing, so an emptied group
                // shows no stale rows.
                allMembers.clear();
                if (result != null && !result.isEmpty()) {
                    allMembers.addAll(result);
                }

                // The count comes from the full list, not from the filtered rows.
                memberAdapter.setMemberCount(allMembers.size());

                // While a search term is entered, the displayed rows are left as they are; the new
                // data appears on the next text change.
                if (searchEditView.getText().toString().trim().length() <= 0) {
                    sortedMembers.clear();
                    sortedMembers.addAll(allMembers);
                    sortMembers();

                    memberAdapter.notifyDataSetChanged();
                }
            };

        }.execute();
    }

    private void sortMembers() {
        // Owners sort before everyone else. All other members are ordered by comparing their
        // sortKey strings.
        Collections.sort(sortedMembers, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareMembers((SortGroupMember) lhs, (SortGroupMember) rhs);
            }

            public int compareMembers(SortGroupMember lhs, SortGroupMember rhs) {
                if (lhs.groupMember.isGroupOwner()) {
                    return -1;

                } else if (rhs.groupMember.isGroupOwner()) {
                    return 1;
                }

                return lhs.sortKey.compareTo(rhs.sortKey);
            }
        });
    }
    /**
     * Empty text restores every member. Otherwise, rows are kept whose display name contains the
     * text. String.contains is case-sensitive, so "an" matches "Jan" but not "ANN".
     */
    private void filterMembers(String text) {
        if (TextUtils.isEmpty(text)) {
            sortedMembers.clear();
            sortedMembers.addAll(allMembers);
            sortMembers();

            memberAdapter.notifyDataSetChanged();

        } else {
            synchronized (allMembers) {

                List<SortGroupMember> filteredMembers = new ArrayList<SortGroupMember>();
                for (SortGroupMember m : allMembers) {
                    if (!m.groupMember.getDisplayName().contains(text)) {
                        continue;
                    }

                    filteredMembers.add(m);
                }

                sortedMembers.clear();
                sortedMembers.addAll(filteredMembers);
                sortMembers();

                memberAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the index in sortedMembers of the first non-owner whose sortKey equals key exactly,
     * or -1. Owners still count toward the index so it matches list rows. Example: [owner, "A",
     * "B"] with key "B" gives 2.
     */
    public int findSectionPosition(String key) {
        int position = 0;

        for (SortGroupMember m : sortedMembers) {
            if (m.groupMember.isGroupOwner()) {
                position++;
                continue;
            }

            int result = m.sortKey.compareTo(key);
            if (result == 0) {
                return position;
            }

            position++;
        }

        return -1;
    }

    /**
     * Shows the touched letter over the list and jumps to the first member under it, if there is
     * one.
     */
    private ListSideBar.OnLetterChangedListener sideBarListener = new ListSideBar.OnLetterChangedListener() {
        @Override
        public void onLetterChanged(String letter) {
            sortTextView.setText(letter);
            sortTextView.setVisibility(View.VISIBLE);
            // Cancelling before reposting keeps only one pending hide, so the overlay disappears
            // 1000 ms after the last letter change.
            sideBarHandler.removeCallbacks(hideSortTextTask);
            sideBarHandler.postDelayed(hideSortTextTask, 1000);

            int position = findSectionPosition(letter);
            if (-1 != position) {
                memberListView.setSelection(position);
            }
        }
    };

    /**
     * Has no message handling. It only posts hideSortTextTask onto the thread that created the
     * activity.
     */
    private Handler sideBarHandler = new Handler() {

    };

    private Runnable hideSortTextTask = new Runnable() {
        @Override
        public void run() {
            sortTextView.setVisibility(View.GONE);
        }
    };

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button follows the raw text, but the filter uses trimmed text, so a
            // spaces-only entry shows the button while listing every member.
            searchClearButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            filterMembers(s.toString().trim());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Receives GroupManager result messages, matched on msg.what.
     */
    private Handler groupHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {

            // 移除成员完成
            case 400037:
                dismissLoading();
                finish();
                break;

            // 移除成员失败
            case 400036:
                dismissLoading();
                ToastUtils.showToast(R.string.alert_info_get_remove_member_failed);
                break;

            // 群组已解散
            case 400004:
                // Closes only when the disbanded group's id matches this screen's group.
                if (msg.obj instanceof GroupInfo) {
                    GroupInfo info = (GroupInfo)msg.obj;
                    if (groupInfo.getId() == info.getId()) {
                        ToastUtils.showToast(getString(R.string.alert_group_disband));
                        finish();
                    }
                }
                break;

            default:
                break;
            }
        };
    };

    /**
     * Tapping a user in the strip removes that pick from both collections and hides the strip once
     * none remain.
     */
    private android.widget.AdapterView.OnItemClickListener selectedItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectedUsers.size() > 0) {
                UserInfo user = selectedUsers.get(position);
                selectedUsers.remove(user);

                // selectedMembers is keyed by the same user id, so this removes the matching
                // member.
                selectedMembers.remove(user.getUserId());
                refreshDoneState();

                if (selectedUsers.size() <= 0) {
                    selectedMemberLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.group_member_managment_back_btn:
            finish();
            break;

        case R.id.group_member_managment_done_btn:
            submitSelection();
            break;

        case R.id.quick_search_editview_clear:
            // Clearing the text fires searchWatcher, which hides the clear button and restores the
            // full list.
            searchEditView.setText("");
            searchEditView.clearFocus();
            searchEditView.requestFocus();

            break;
        }
    }

    /**
     * With nothing picked the screen just closes. Otherwise the loading indicator stays until
     * groupHandler receives the success or failure message.
     */
    private void submitSelection() {
        if (selectedMembers.isEmpty()) {
            finish();
            return;
        }
        showLoading();

        ArrayList<GroupMemberInfo> infos = new ArrayList<GroupMemberInfo>();
        infos.addAll(selectedMembers.values());

        groupService.removeMembers(infos, groupInfo.getId());
    }

    /**
     * The row id, not the position, is used as an index into sortedMembers. Ids at or beyond its
     * size are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (id >= sortedMembers.size()) {
            return;
        }

        GroupMemberInfo member = sortedMembers.get((int)id).groupMember;
        GroupMemberInfo deletedMember = selectedMembers.get(member.getUserInfo().getUserId());
        // Toggle: a member not yet picked is added to both collections, and one already picked is
        // removed from both.
        if (deletedMember == null) {
            selectedMembers.put(member.getUserInfo().getUserId(), member);
            selectedUsers.add(member.getUserInfo());

        } else {
            selectedMembers.remove(deletedMember.getUserInfo().getUserId());
            selectedUsers.remove(member.getUserInfo());
        }
        refreshDoneState();

        if (selectedUsers.size() > 0) {
            selectedMemberLayout.setVisibility(View.VISIBLE);
            // Scrolls the strip to the newest pick.
            selectedMemberListView.setSelection(selectedUsers.size() - 1);

        } else {
            selectedMemberLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 刷新状态
     */
    private void refreshDoneState() {

        // With no picks the button is disabled and shows the plain common_ok string. With 3 picks
        // it reads that string followed by "(3)".
        if (selectedUsers.isEmpty()) {
            doneButton.setEnabled(false);
            doneButton.setText(getString(R.string.common_ok));

        } else {
            doneButton.setText(getString(R.string.common_ok) + "(" + selectedUsers.size() + ")");
            doneButton.setEnabled(true);
        }

        memberAdapter.notifyDataSetChanged();
        selectedMemberAdapter.notifyDataSetChanged();
    }
}
