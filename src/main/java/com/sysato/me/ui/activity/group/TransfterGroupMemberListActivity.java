/*
 * Lists the members of one group, minus the current user, so the user can pick one to take over
 * the group. The pick is confirmed in a yes/no dialog and then returned to the caller. The group
 * comes from saved state or the intent under "group_info"; without it the screen closes. onCreate
 * asks the group manager to fetch members. They are read on a background task on each resume, and
 * whenever a members-loaded message for this group arrives. allMembers holds the full set and
 * displayMembers the filtered, sorted rows bound to the sticky-header list. The search box filters
 * by display name, and the side letter bar jumps to the first member whose sort key equals the
 * touched letter.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.config.AppSettings;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;
import com.sysato.me.ui.adapter.GroupMemberAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.ui.view.WzAlertDialog;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TransfterGroupMemberListActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    private static final String TAG = TransfterGroupMemberListActivity.class.getSimpleName();
    
    private TextView title;
    private Button backButton;
    
    private EditText      searchEdit;
    private View          clearSearchButton;
    private StickyListHeadersListView  memberListView;
    private ListSideBar   sideBar;
    private TextView      letterHintView;
    
    private GroupMemberAdapter memberAdapter;
    
    private GroupManager groupManager;
    private GroupInfo    groupInfo;
    
    /**
     * Rows shown by the adapter: a filtered, sorted copy of allMembers. It is changed in place and
     * then notifyDataSetChanged is called.
     */
    private ArrayList<SortGroupMember> displayMembers = new ArrayList<SortGroupMember>();
    /**
     * Every loaded member except the current user, unfiltered. Filtering always starts from here.
     */
    private ArrayList<SortGroupMember> allMembers = new ArrayList<SortGroupMember>();
    
    private TextWatcher searchWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button shows whenever the raw text is non-empty, even if it is only
            // spaces. The filter uses the trimmed text.
            clearSearchButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            filterMembers(s.toString().trim());
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void afterTextChanged(Editable s) {}
    };
    
    /**
     * Main-thread handler used only to schedule hiding the letter hint.
     */
    private Handler delayHandler = new Handler();
    
    private Runnable hideLetterHintTask = new Runnable() {
        @Override
        public void run() {
            letterHintView.setVisibility(View.GONE);            
        }
    };
    
    /**
     * Shows the touched letter, restarts a 1000 ms hide timer and scrolls to that letter's first
     * row if there is one. Removing the pending task first keeps the hint up until one second
     * after the last letter change.
     */
    private ListSideBar.OnLetterChangedListener sideBarListener = new ListSideBar.OnLetterChangedListener() {
        @Override
        public void onLetterChanged(String letter) {
            letterHintView.setText(letter);
            letterHintView.setVisibility(View.VISIBLE);
            delayHandler.removeCallbacks(hideLetterHintTask);
            delayHandler.postDelayed(hideLetterHintTask, 1000);
            int resId = findLetterPosition(letter);
            if ( -1 != resId ) {
                memberListView.setSelection(resId);                
            }
        } 
    };
    
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch ( msg.what ) {
            // group members were loaded
            case 400008:
                // Reloads only when the message carries this group's id as a Long. Messages for
                // other groups are ignored.
                if ( msg.obj instanceof Long && ((Long)msg.obj).longValue() == groupInfo.getId() ) {
                    TransfterGroupMemberListActivity.this.loadMembers();
                }
                break;
            // loading group members failed
            case 400009:
                if ( msg.obj instanceof Bundle ) {
                    Bundle bundle = (Bundle) msg.obj;
                    if ( bundle.getLong("group_id") == groupInfo.getId() ) {
                        // The failure toast shows only when no members are on screen yet. A failed
                        // refresh over stored members stays quiet.
                        if ( TransfterGroupMemberListActivity.this.allMembers.isEmpty() ) {
                            ToastUtils.showToast(R.string.alert_info_get_group_memeber_failed);
                        }
                    }
                }
                break;
            default: break;
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_transfter_group_member_list);
        
        this.groupManager = GroupManager.getInstance();
        // Registered before the null check, so onDestroy removes it even when the screen finishes
        // at once.
        this.groupManager.addListener(this.handler);
        
        if ( null != savedInstanceState ) {
            groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");
        } else {
            groupInfo = (GroupInfo) this.getIntent().getSerializableExtra("group_info");
        }
        
        if ( null == groupInfo ) {
            this.finish();
        } else {
            this.initViews();
            this.initAdapter();
            
            // Same focus step that onListTouched uses, so focus starts on the title.
            title.clearFocus();
            title.requestFocus();
            
            // The outcome arrives through the handler as message 400008 or 400009. Meanwhile
            // onResume's loadMembers shows whatever members are already stored.
            this.groupManager.requestGroupMembers(groupInfo.getId());
        }
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("group_info", groupInfo);
    }
    
    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate, so stored members appear
        // before the request completes.
        loadMembers();
        super.onResume();
    }
    
    protected void onDestroy() {
        super.onDestroy();
        groupManager.removeListener(handler);
    }
    
    
    private void initViews() {
        title = (TextView) this.findViewById(R.id.transfter_group_member_list_title_tv);
        
        backButton = (Button) this.findViewById(R.id.transfter_group_member_list_back_btn);
        backButton.setOnClickListener(this);
        
        searchEdit = (EditText) this.findViewById(R.id.quick_search_editview);
        searchEdit.addTextChangedListener(searchWatcher);
        
        clearSearchButton = this.findViewById(R.id.quick_search_editview_clear);
        clearSearchButton.setOnClickListener(this);
        
        sideBar = (ListSideBar) this.findViewById(R.id.transfter_group_member_side_bar);
        letterHintView = (TextView) this.findViewById(R.id.transfter_group_member_sort_tv);
        sideBar.setOnTouchingLetterChangedListener(sideBarListener);
        letterHintView.setVisibility(View.INVISIBLE);
        
        memberListView = (StickyListHeadersListView) this.findViewById(R.id.transfter_group_member_list);
        memberListView.setOnItemClickListener(this);
        memberListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and take clicks. The touch only
                // dismisses the keyboard when the search box has focus.
                onListTouched();
                return false;
            }
        });
    }
    
    private void onListTouched() {
        if ( true == searchEdit.isFocused() ) {
            this.hideKeyboard();
            title.clearFocus();
            title.requestFocus();
        }
    }
    
    private void initAdapter() {
        memberAdapter = new GroupMemberAdapter(this, displayMembers);
        memberListView.setAdapter(memberAdapter);
    }
    
    private void loadMembers() {
        (new AsyncTask<Void, Void, List<SortGroupMember>>() {
            
            @Override
            protected List<SortGroupMember> doInBackground(Void... params) {
                List<GroupMemberInfo> members = groupManager.getGroupMembers(groupInfo.getId());
                if ( null != members && !members.isEmpty() ) {
                    // The current user's own member record is looked up by user id and group id,
                    // then left out by comparing member ids.
                    GroupMemberInfo me = groupManager.getGroupMember(AppSettings.getInstance().getUserId(), groupInfo.getId());
                    // every member except the current user
                    List<SortGroupMember> sortGroupMembers = new ArrayList<SortGroupMember>();
                    for ( GroupMemberInfo member : members ) {
                        if(member.getId() != me.getId()){
                            sortGroupMembers.add(new SortGroupMember(member));
                        }
                    }
                    return sortGroupMembers;
                }
                
                // Null when the group has no stored members. onPostExecute then empties
                // allMembers.
                return null;
            }
            
            protected void onPostExecute(List<SortGroupMember> result) {
                super.onPostExecute(result);
                allMembers.clear();
                if ( null != result && false == result.isEmpty() ) {
                    allMembers.addAll(result);
                }
                
                // While a search is active, the shown rows are left alone. New data only appears
                // after the search text changes or is cleared.
                if ( searchEdit.getText().toString().trim().length() <= 0 ) {
                    displayMembers.clear();
                    displayMembers.addAll(allMembers);
                    sortDisplayMembers();
                    memberAdapter.notifyDataSetChanged();
                }
                
                
            };
        }).execute();
    }
    
    // group owner first, then by sort key
    private void sortDisplayMembers() {
        Collections.sort(displayMembers, new Comparator<SortGroupMember>() {
            @Override
            public int compare(SortGroupMember lhs, SortGroupMember rhs) {
                // The owner goes before other members. The rest are ordered by sortKey compareTo,
                // e.g. keys "A" and "C" give A first.
                if ( lhs.groupMember.isGroupOwner() ) {
                    return -1;
                } else if ( rhs.groupMember.isGroupOwner() ) {
                    return 1;
                }
                
                return lhs.sortKey.compareTo(rhs.sortKey);
            }
            
        });
    }
    
    private void filterMembers(String criteria) {
        if (TextUtils.isEmpty(criteria)) {
            this.displayMembers.clear();
            this.displayMembers.addAll(allMembers);
            sortDisplayMembers();
            memberAdapter.notifyDataSetChanged();
        } else {
            // Locks allMembers while copying matches into a new list, then replaces displayMembers
            // with that list.
            synchronized (allMembers) {
                ArrayList<SortGroupMember> list = new ArrayList<SortGroupMember>();
                for (SortGroupMember member : this.allMembers) {
                    // The match is a case-sensitive substring test, e.g. "ab" matches "cabin" but
                    // not "ABC".
                    if (member.groupMember.getDisplayName().contains(criteria)) {
                        list.add(member);
                    }
                }
                
                this.displayMembers.clear();
                this.displayMembers.addAll(list);
                sortDisplayMembers();
                memberAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Counts rows through displayMembers and returns the index of the first non-owner whose
     * sortKey equals the letter exactly, or -1. Owner rows are counted but never matched, e.g.
     * with the owner at row 0 and the first B member at row 3, "B" returns 3.
     */
    public int findLetterPosition(String str) {
        int pos = 0;
        for (SortGroupMember member : this.displayMembers) {
            if ( member.groupMember.isGroupOwner() ) {
                pos++;
                continue;
            }
            if (member.sortKey.compareTo(str) == 0) {
                return pos;
            }
            pos++;
        }
        
        return -1;
    }
    
    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {
        case R.id.transfter_group_member_list_back_btn:
            this.finish();
            break;
        case R.id.quick_search_editview_clear:
            // Emptying the text fires the watcher, which hides this button and restores the full
            // list.
            searchEdit.setText("");
            searchEdit.clearFocus();
            searchEdit.requestFocus();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is used as the index into displayMembers.
        GroupMemberInfo member = displayMembers.get((int)id).groupMember;
        if ( null != member ) {
            showTransferConfirm(member);
        }
    }
    private void showTransferConfirm(final GroupMemberInfo member) {
        String name = "";
        // The shown name is the alias. It falls back to the nickname only when the alias is empty
        // and user info exists.
        if ( TextUtils.isEmpty(member.getAlias()) && null != member.getUserInfo() ) {
            name = member.getUserInfo().getNickName();
        } else {
            name = member.getAlias();
        }
        
        String warning = String.format(this.getResources().getString(R.string.group_transfter_member_confirm_description), name);
        
        // The left button confirms and the right one only closes the dialog. Back can also cancel
        // it.
        new WzAlertDialog.WzAlertDialogBuilder(this)
        .setMessage(warning).setTitleHidden(true).setCancelable(true)
        .setLeftButtonRes(R.string.common_yes, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("member_info", member);
                // The pick goes back with result code 4353, not RESULT_OK, and the member under
                // "member_info".
                TransfterGroupMemberListActivity.this.setResult(4353, intent);
                TransfterGroupMemberListActivity.this.finish();
            }
        })
        .setRightButtonRes(R.string.common_no, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View view) {
                dialog.dismiss();
            }
        }).show();
    }
}
