/*
 * Lets the user pick members of one group and submit them for removal. onCreate takes the group
 * from the intent or saved state and builds the views and adapters, and each onResume reloads the
 * members on a background task into allMembers. Search text filters allMembers into
 * displayedMembers, which is sorted with owners first and then by sortKey. Tapping rows toggles
 * members in selectedMemberMap and selectedUsers, and the done button hands the selection to
 * GroupManager, whose reply reaches groupHandler and either closes the screen or shows a toast.
 */
package com.sysato.me.ui.activity.group;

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
import com.sysato.me.config.SessionManager;
import com.sysato.me.manager.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.SelectedUserAdapter;
import com.sysato.me.ui.adapter.SortGroupMemberAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupMemberManagmentActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = GroupMemberManagmentActivity.class.getSimpleName();
	/**
	 * Key for saving groupInfo, so that a recreated activity can recover the group when the intent
	 * lacks it.
	 */
	private static final String SAVED_GROUP_INFO_KEY = TAG + ".group_info";
	
	private TextView titleTextView;
	private Button doneButton;
    private EditText searchEditText;
    private View searchClearView;
    private StickyListHeadersListView memberListView;
    private HorizontalListView selectedMemberListView;
    private RelativeLayout selectedMemberLayout;
    private ListSideBar sideBar;
    private TextView sortTextView;

	private SortGroupMemberAdapter memberAdapter;
	private SelectedUserAdapter selectedUserAdapter;
    
	private GroupManager groupManager;
	
	private GroupInfo groupInfo;
	/**
	 * The member adapter is bound to this very list, so its contents are replaced in place rather
	 * than the field being reassigned.
	 */
	private ArrayList<SortGroupMember> displayedMembers = new ArrayList<SortGroupMember>();
	/**
	 * Unfiltered members from the last load; every filter pass copies out of this list.
	 */
	private ArrayList<SortGroupMember> allMembers = new ArrayList<SortGroupMember>();
	
	/**
	 * Keyed by user id and shared with the member adapter, which is given this map in
	 * initAdapters. It must stay in step with selectedUsers, which holds the same members'
	 * UserInfo.
	 */
	private LinkedHashMap<Long, GroupMemberInfo> selectedMemberMap = new LinkedHashMap<Long, GroupMemberInfo>();
	/**
	 * Backs the horizontal strip of chosen users; its size drives the done button label and
	 * whether the strip is shown.
	 */
	private ArrayList<UserInfo> selectedUsers = new ArrayList<UserInfo>();
	
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button follows the raw text, while the filter uses the trimmed text, so
            // input of only spaces shows the button but lists everyone.
            searchClearView.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            filterMembers(s.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	private Handler handler = new Handler();
	private Runnable hideSortTextRunnable = new Runnable() {
		
		@Override
		public void run() {
			sortTextView.setVisibility(View.GONE);		
		}
	};

    private ListSideBar.OnTouchingLetterChangedListener sideBarListener = new ListSideBar.OnTouchingLetterChangedListener() {

		@Override
		public void onTouchingLetterChanged(String s) {
			sortTextView.setText(s);
			sortTextView.setVisibility(View.VISIBLE);
			
			// Removing the pending hide before posting restarts the timer, so the letter popup
			// stays up while the finger moves and hides one second after the last change.
			handler.removeCallbacks(hideSortTextRunnable);
			handler.postDelayed(hideSortTextRunnable, 1000);
			
            int position = findPositionOfLetter(s);
            // -1 means no displayed member has that sort key, so the list keeps its current scroll
            // position.
            if (-1 != position) {
            	memberListView.setSelection(position);
            }
		}
	};
	
	/**
	 * Registered with GroupManager in onCreate and unregistered in onDestroy, so it only receives
	 * codes while this activity exists.
	 */
	private Handler groupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// group disbanded
				case 400004: {
					if (msg.obj instanceof GroupInfo) {
						GroupInfo disbandGroup = (GroupInfo)msg.obj;
						// Disband messages for other groups are ignored; only this screen's group
						// closes it.
						if (groupInfo.getId() == disbandGroup.getId()) {
							ToastUtils.showToast(getString(R.string.alert_group_disband));
							finish();
						}
					}
					break;
				}
				
				// members removed
				case 400037: {
					// Ends the loading state started in submitSelectedMembers.
					dismissLoading();
					finish();
					break;
				}
				
				// removing members failed
				case 400036: {
					dismissLoading();
					ToastUtils.showToast(R.string.alert_info_get_remove_member_failed);
					break;
				}
			}
		}
	};

	private AdapterView.OnItemClickListener selectedMemberClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes selectedUsers, the strip's data, and the map entry is removed by
            // the same user id, so both collections stay matched.
            if (selectedUsers.size() > 0) {
                UserInfo userInfo = selectedUsers.get(position);
                selectedUsers.remove(userInfo);
                selectedMemberMap.remove(userInfo.getUserId());
                // Also redraws the member list, so the removed user's row shows as unselected
                // there.
                refreshDoneButton();
                if (selectedUsers.size() <= 0) {
                    selectedMemberLayout.setVisibility(View.GONE);
                }
            }
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_managment);
		
		groupManager = GroupManager.getInstance();
		// Registration comes before the group check, and onDestroy still unregisters if finish()
		// is called below.
		groupManager.registerHandler(groupHandler);

		// The intent extra wins; saved state is consulted only when the extra is missing.
		GroupInfo groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
		if (null == groupInfo && null != savedInstanceState) {
			groupInfo = (GroupInfo)savedInstanceState.getSerializable(SAVED_GROUP_INFO_KEY);
		}
		
		if (null == groupInfo) {
			finish();
		} else {
			this.groupInfo = groupInfo;
			
			initViews();
			initAdapters();
			
			// Asks for focus on the title so that the search field is not the focused view when
			// the screen opens.
			titleTextView.clearFocus();
			titleTextView.requestFocus();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable(SAVED_GROUP_INFO_KEY, groupInfo);
	}


	@Override
	protected void onResume() {
		// Reloading on every resume refreshes the list after returning from another screen.
		loadGroupMembers();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		groupManager.unregisterHandler(groupHandler);
	}

	private void initViews() {
		titleTextView = (TextView) findViewById(R.id.group_member_managment_title_tv);
		
		doneButton = (Button) findViewById(R.id.group_member_managment_done_btn);
        doneButton.setOnClickListener(this);
        
        Button backButton = (Button) findViewById(R.id.group_member_managment_back_btn);
        backButton.setOnClickListener(this);
        
        searchEditText = (EditText) findViewById(R.id.quick_search_editview);
        searchEditText.addTextChangedListener(searchTextWatcher);

        searchClearView = findViewById(R.id.quick_search_editview_clear);
        searchClearView.setOnClickListener(this);
        
        sideBar = (ListSideBar) findViewById(R.id.group_member_managment_side_bar);
        sortTextView = (TextView) findViewById(R.id.group_member_managment_sort_text);
        sideBar.setOnTouchingLetterChangedListener(sideBarListener);
        sortTextView.setVisibility(View.INVISIBLE);
        
        memberListView = (StickyListHeadersListView) findViewById(R.id.group_member_managment_list_view);
		memberListView.setOnItemClickListener(this);
		memberListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboardIfSearchFocused();
				
				// Returning false leaves scrolling and item clicks to the list; this listener only
				// hides the keyboard.
				return false;
			}
		});
		
		selectedMemberLayout = (RelativeLayout) findViewById(R.id.group_member_managment_selected_member_layout);
        selectedMemberLayout.setVisibility(View.GONE);
        selectedMemberListView = (HorizontalListView) findViewById(R.id.group_member_managment_selected_member_horizontal_lv);
        selectedMemberListView.setOnItemClickListener(selectedMemberClickListener);
	}

	private void hideKeyboardIfSearchFocused() {
		if (searchEditText.isFocused()) {
			hideKeyboard();

        	titleTextView.clearFocus();
        	titleTextView.requestFocus();
		}
	}

	private void initAdapters() {
		// The adapter holds displayedMembers itself, so notifyDataSetChanged after changing that
		// list shows the change.
		memberAdapter = new SortGroupMemberAdapter(this, 2, displayedMembers);
		memberAdapter.setSelectedMemberMap(selectedMemberMap);
		memberListView.setAdapter(memberAdapter);
		
        selectedUserAdapter = new SelectedUserAdapter(this, selectedUsers);
        selectedMemberListView.setAdapter(selectedUserAdapter);
	}

	private void loadGroupMembers() {
		new AsyncTask<Void, Integer, List<SortGroupMember>>() {

			protected List<SortGroupMember> doInBackground(Void... params) {
				// Runs off the main thread and only builds a new list; the shared fields are
				// touched in onPostExecute on the main thread.
				List<GroupMemberInfo> members = groupManager.getGroupMembers(groupInfo.getId());
				ArrayList<SortGroupMember> sortGroupMembers = null;
				if (null != members && members.size() > 0) {
					GroupMemberInfo selfMemberInfo = groupManager.getGroupMember(SessionManager.getInstance().getCurrentUserId(), groupInfo.getId());
					List<GroupMemberInfo> moreThanAdminMembers = new ArrayList<GroupMemberInfo>();
					for (GroupMemberInfo member : members) {
						// Owners are always left out; admins are left out only when the current
						// user is an admin. Example: owner A, admin B, member C gives only C for
						// an admin viewer, and B and C for anyone else.
						if (member.isGroupOwner()) {
							moreThanAdminMembers.add(member);
						} else if (member.isGroupAdmin() && selfMemberInfo.isGroupAdmin()) {
							moreThanAdminMembers.add(member);
						}
					}
					
					if (!moreThanAdminMembers.isEmpty()) {
						for (GroupMemberInfo memberInfo : moreThanAdminMembers) {
							// Removal happens after the scan, since removing from members while
							// iterating it would throw.
							members.remove(memberInfo);
						}
					}
					
					sortGroupMembers = new ArrayList<SortGroupMember>();
					for (GroupMemberInfo member : members) {
						sortGroupMembers.add(new SortGroupMember(member));
					}
				}
				
				// null when the group has no members; onPostExecute treats that like an empty
				// list.
				return sortGroupMembers;
			}

			protected void onPostExecute(List<SortGroupMember> result) {
				super.onPostExecute(result);
				
				allMembers.clear();
				if (null != result && !result.isEmpty()) {
					allMembers.addAll(result);
				}
				// The count comes from the full list, not the filtered one.
				memberAdapter.setMemberCount(allMembers.size());
				
				String tmp = searchEditText.getText().toString().trim();
                // With a search active the displayed list is left alone so the current results
                // stay; the next keystroke filters the refreshed allMembers.
                if (tmp.length() > 0) {
                    return;
                }
				
				displayedMembers.clear();
				displayedMembers.addAll(allMembers);
				
				sortDisplayedMembers();
				memberAdapter.notifyDataSetChanged();
			}
			
		}.execute();
	}
	
	private void sortDisplayedMembers() {
		// Owners sort ahead of everyone, and the rest sort by sortKey ascending.
		java.util.Collections.sort(displayedMembers, new Comparator<SortGroupMember>() {

			@Override
			public int compare(SortGroupMember lhs, SortGroupMember rhs) {
				if(lhs.groupMember.isGroupOwner()) {
					return -1;
				} else if(rhs.groupMember.isGroupOwner()) {
					return 1;
				} else {
					return lhs.sortKey.compareTo(rhs.sortKey);
				}
			}
		});
	}

	private void filterMembers(String searchKey) {
		// Empty or blank input after trimming restores the full sorted list.
		if (TextUtils.isEmpty(searchKey)) {
			displayedMembers.clear();
			displayedMembers.addAll(allMembers);
			sortDisplayedMembers();
			memberAdapter.notifyDataSetChanged();
			
		} else {
			synchronized (allMembers) {
				ArrayList<SortGroupMember> searchedDatas = new ArrayList<SortGroupMember>();
				for (SortGroupMember data : allMembers) {
					// Case-sensitive substring match on the display name: "an" matches "Hannah"
					// but not "ANNA".
					if (data.groupMember.getDisplayName().contains(searchKey)) {
						searchedDatas.add(data);
					}
				}			
			
				displayedMembers.clear();
				displayedMembers.addAll(searchedDatas);
				sortDisplayedMembers();
				memberAdapter.notifyDataSetChanged();
			}
		}
	}

    /**
     * Returns the index in displayedMembers of the first non-owner whose sortKey equals s exactly.
     * Owners are skipped as matches but still counted, because they occupy rows. Example: owner,
     * "A", "B" with s = "B" gives 2.
     */
    public int findPositionOfLetter(String s) {
    	int groupOwnerCount = 0;
        for (SortGroupMember sortGroupMember : displayedMembers) {
        	if (sortGroupMember.groupMember.isGroupOwner()) {
        		groupOwnerCount ++;
        		continue;
        	}
        	
        	if (0 == sortGroupMember.sortKey.compareTo(s)) {
        		return groupOwnerCount;
        	}
        	groupOwnerCount ++;
        }
        
        return -1;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.group_member_managment_back_btn: {
				finish();
				break;
			}
			
			case R.id.group_member_managment_done_btn: {
				submitSelectedMembers();
				break;
			}
			
			case R.id.quick_search_editview_clear: {
				// Emptying the text fires the watcher, which hides the clear button and restores
				// the full list.
				searchEditText.setText("");
                searchEditText.clearFocus();
                searchEditText.requestFocus();
				break;
			}
		}
	}

	private void submitSelectedMembers() {
	    // With nothing selected the done button simply closes the screen without calling
	    // GroupManager.
	    if (selectedMemberMap.isEmpty()) {
	    	this.finish();
	    	return;
	    }
	    
	    // The loading state stays until groupHandler gets the success or the failure code.
	    showLoading();
	    
        // A new list of the selected members is built from the map values and passed to
        // GroupManager together with the group id.
        ArrayList<GroupMemberInfo> tmpUserList = new ArrayList<GroupMemberInfo>();
        tmpUserList.addAll(selectedMemberMap.values());

        groupManager.removeGroupMembers(tmpUserList, groupInfo.getId());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is used as an index into displayedMembers, and the guard rejects ids past its
        // end.
        if (id < displayedMembers.size()) {
            GroupMemberInfo groupMemberInfo = displayedMembers.get((int)id).groupMember;
            // Looking up the user id decides the toggle: an absent member is added to both
            // collections, a present one is removed from both.
            GroupMemberInfo selectedUser = selectedMemberMap.get(groupMemberInfo.getUserInfo().getUserId());
            if (null == selectedUser) {
                selectedMemberMap.put(groupMemberInfo.getUserInfo().getUserId(), groupMemberInfo);
                selectedUsers.add(groupMemberInfo.getUserInfo());
            } else {
                selectedMemberMap.remove(selectedUser.getUserInfo().getUserId());
                selectedUsers.remove(groupMemberInfo.getUserInfo());
            }
            refreshDoneButton();
            if (selectedUsers.size() > 0) {
                selectedMemberLayout.setVisibility(View.VISIBLE);
                // Scrolls the strip to its last entry, the member just added.
                selectedMemberListView.setSelection(selectedUsers.size() - 1);
            } else {
                selectedMemberLayout.setVisibility(View.GONE);
            }
        }
	}
	
    /**
     * With three users selected the label becomes the ok text followed by "(3)"; with none the
     * button is disabled and shows the plain text.
     */
    private void refreshDoneButton() {
        if (selectedUsers.isEmpty()) {
            doneButton.setEnabled(false);
            doneButton.setText(getString(R.string.common_ok));
        } else {
            doneButton.setText(getString(R.string.common_ok) + "(" + selectedUsers.size() + ")");
            doneButton.setEnabled(true);
        }

        memberAdapter.notifyDataSetChanged();
        selectedUserAdapter.notifyDataSetChanged();
    }

}
