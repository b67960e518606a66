/*
 * Lists the members of one group for role management, with a search box, a letter side bar and a
 * sticky-header list. The group comes from saved state or the launching intent, and the activity
 * finishes if neither has one. loadMembers fills allMembers off the main thread in onResume and
 * after each successful role change; displayedMembers is what the adapter shows, either all
 * members or the current search matches, and it is sorted after every refill. The role actions
 * change a member's role value and hand the member to GroupManager, and resultHandler handles the
 * two result messages and dismisses the loading indicator.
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
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.adapter.GroupMemberAdapter2;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupAdminManagmentActivity extends WZActivity 
		implements View.OnClickListener, AdapterView.OnItemClickListener,
		GroupMemberAdapter2.OnMemberActionListener {

	private GroupInfo groupInfo;
	
	private GroupManager groupManager;
	
	private TextView titleView;
	
	private EditText searchEdit;
	
	private View clearButton;
	
	private StickyListHeadersListView listView;
	
	private GroupMemberAdapter2 memberAdapter;
	
	/**
	 * The rows the adapter shows; the adapter gets this same list, so it is only cleared and
	 * refilled, never replaced.
	 */
	private ArrayList<SortGroupMember> displayedMembers = new ArrayList<SortGroupMember>();
	
	/**
	 * Every member from the last load, the source each search filters.
	 */
	private ArrayList<SortGroupMember> allMembers = new ArrayList<SortGroupMember>();
	
	private ListSideBar sideBar;
	
	private TextView sortHint;
	
	/**
	 * Each text change toggles the clear button and refilters with the trimmed text, so a query of
	 * only spaces shows every member while the clear button stays visible.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			clearButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE
					: View.INVISIBLE);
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
	
	private Handler hideHandler = new Handler();
	
	private Runnable hideSortHintTask = new Runnable() {
		
		@Override
		public void run() {
			sortHint.setVisibility(View.GONE);
		}
		
	};
	
	/**
	 * Shows the touched letter in a hint that hides 1000 ms after the last change, because each
	 * change cancels the pending hide, and jumps the list to the first row for that letter,
	 * staying put when none matches.
	 */
	private ListSideBar.OnLetterChangedListener sideBarListener = new ListSideBar.OnLetterChangedListener() {
		
		@Override
		public void onLetterChanged(String letter) {
			sortHint.setText(letter);
			sortHint.setVisibility(View.VISIBLE);
			hideHandler.removeCallbacks(hideSortHintTask);
			hideHandler.postDelayed(hideSortHintTask, 1000);
			
			int position = findSortPosition(letter);
			
			if (-1 != position) {
				listView.setSelection(position);
			}
		}
	};
	
	/**
	 * Both branches dismiss the loading indicator shown by onSetAdmin or onDisableAdmin; success
	 * reloads so the list shows the new role.
	 */
	private Handler resultHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			
			// member role change succeeded
			case 400020: {
				dismissLoading();
				loadMembers();
				break;
			}
			
			// member role change failed
			case 400021: {
				dismissLoading();
				ToastUtils.showToast(R.string.alert_info_get_change_admin_failed);
				break;
			}
			
			}
		};
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_admin_managment);
		
		groupManager = GroupManager.getInstance();
		groupManager.addListener(resultHandler);
		
		// Saved state wins so a recreated activity keeps its group; onSaveInstanceState stores it
		// under the same key.
		if (savedInstanceState != null) {
			groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");
		} else {
			groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
		}
		
		if (groupInfo == null) {
			finish();
		} else {
			initViews();
			initAdapter();
			
			// Moving focus to the title keeps the search field from holding focus when the screen
			// opens.
			titleView.clearFocus();
			titleView.requestFocus();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("group_info", groupInfo);
	}

	@Override
	protected void onResume() {
		// Reloading on every resume picks up member changes made while another screen was in
		// front.
		loadMembers();
		
		super.onResume();
	}
	
	/**
	 * Pairs with addListener in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		groupManager.removeListener(resultHandler);
	}
	
	private void initViews() {
		
		titleView = (TextView) findViewById(R.id.group_admin_managment_title_tv);
		
		Button backButton = (Button) findViewById(R.id.group_admin_managment_back_btn);
		backButton.setOnClickListener(this);
		
		searchEdit = (EditText) findViewById(R.id.quick_search_editview);
		searchEdit.addTextChangedListener(searchWatcher);
		
		clearButton = findViewById(R.id.quick_search_editview_clear);
		clearButton.setOnClickListener(this);
		
		sideBar = (ListSideBar) findViewById(R.id.group_admin_managment_side_bar);
		sortHint = (TextView) findViewById(R.id.group_admin_managment_sort_text);
		sideBar.setOnTouchingLetterChangedListener(sideBarListener);
		sortHint.setVisibility(View.INVISIBLE);
		
		listView = (StickyListHeadersListView) findViewById(R.id.group_admin_managment_list_view);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearSearchFocus();
				return false;
			}
		});
	}
	
	/**
	 * Runs on every list touch; only when the search field has focus does it hide the keyboard and
	 * move focus to the title. The touch listener returns false so the list still scrolls and
	 * handles clicks.
	 */
	private void clearSearchFocus() {
		if (searchEdit.isFocused()) {
			hideKeyboard();
			
			titleView.clearFocus();
			titleView.requestFocus();
		}
	}
	
	private void initAdapter() {
		memberAdapter = new GroupMemberAdapter2(this, 1, displayedMembers);
		memberAdapter.setListener(this);
		listView.setAdapter(memberAdapter);
	}
	
	/**
	 * Wraps each manager member in a SortGroupMember off the main thread; a null or empty list
	 * yields null, which leaves allMembers empty.
	 */
	private void loadMembers() {
		
		new AsyncTask<Void, Void, List<SortGroupMember>>() {

			@Override
			protected List<SortGroupMember> doInBackground(Void... params) {
				List<GroupMemberInfo> members = groupManager.getGroupMembers(groupInfo.getId());
				
				if (members == null || members.isEmpty()) {
					return null;
				}
				
				List<SortGroupMember> result = new ArrayList<SortGroupMember>();
				for (GroupMemberInfo member : members) {
					SortGroupMember sortMember = new SortGroupMember(member);
					result.add(sortMember);
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(List<SortGroupMember> result) {
				super.onPostExecute(result);
				allMembers.clear();
				
				if (result != null && !result.isEmpty()) {
					allMembers.addAll(result);
				}
				
				memberAdapter.setMemberCount(allMembers.size());
				
				// The member count always follows the new load, but displayedMembers is replaced
				// only when the search box is empty; with a search active, the new allMembers is
				// used at the next keystroke.
				String text = searchEdit.getText().toString().trim();
				
				// keep an active search result untouched
				if (text.length() <= 0) {
					displayedMembers.clear();
					displayedMembers.addAll(allMembers);
					sortMembers();
					memberAdapter.notifyDataSetChanged();
				}
			}
			
		}.execute();
	}
	
	/**
	 * The owner goes before everyone else and other members order by sortKey's compareTo. Example:
	 * keys "b", "a" plus the owner sort as owner, "a", "b".
	 */
	private void sortMembers() {
		
		// group owner first, then by sort key
		Collections.sort(displayedMembers, new Comparator<SortGroupMember>() {

			@Override
			public int compare(SortGroupMember lhs, SortGroupMember rhs) {
				return compareMembers(lhs, rhs);
			}
			
			public int compareMembers(SortGroupMember lhs, SortGroupMember rhs) {
				if (lhs.groupMember.isGroupOwner()) {
					return -1;
				}
				
				if (rhs.groupMember.isGroupOwner()) {
					return 1;
				}
				
				return lhs.sortKey.compareTo(rhs.sortKey);
			}
		});
	}
	
	/**
	 * Matches are a case-sensitive substring test on the display name. Example: text "an" keeps
	 * "Dan" and drops "ANDY". Empty text restores every member, sorted.
	 */
	private void filterMembers(String text) {
		
		if (!TextUtils.isEmpty(text)) {
			synchronized (allMembers) {
				ArrayList<SortGroupMember> members = 
						new ArrayList<SortGroupMember>();
				for (SortGroupMember member : allMembers) {
					if (member.groupMember.getDisplayName().contains(text)) {
						members.add(member);
					}
				}
				
				displayedMembers.clear();
				displayedMembers.addAll(members);
				sortMembers();
				memberAdapter.notifyDataSetChanged();
			}
		} else {
			displayedMembers.clear();
			displayedMembers.addAll(allMembers);
			sortMembers();
			memberAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the index of the first non-owner row whose sort key starts with the letter, counting
	 * owner rows too. Example: owner, "ali", "bob" with letter "b" gives 2; no match gives -1.
	 * Each non-owner key needs at least one character for substring(0, 1).
	 */
	public int findSortPosition(String sortStr) {
		int index = 0;
		
		for (SortGroupMember member : displayedMembers) {
			if (member.groupMember.isGroupOwner()) {
				++index;
			} else {
				if (member.sortKey.substring(0, 1).compareTo(sortStr) == 0) {
					return index;
				}
				++index;
			}
		}
		
		return -1;
	}
	
	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {

		case R.id.group_admin_managment_back_btn: {
			finish();
			break;
		}
		
		// Clearing the text fires searchWatcher, which restores the full list and hides the clear
		// button.
		case R.id.quick_search_editview_clear: {
			searchEdit.setText("");
			searchEdit.clearFocus();
			searchEdit.requestFocus();
			break;
		}
		
		}
	}

	@Override
	public void onSendMessage(int position) {
		
	}

	@Override
	public void onAddFriend(int position) {
		
	}

	/**
	 * position indexes displayedMembers, so during a search it refers to the filtered rows; an
	 * out-of-range position does nothing. The role is set on the member object before it is sent,
	 * and the loading indicator stays until resultHandler receives a result.
	 */
	@Override
	public void onSetAdmin(int position) {
		
		if (position < displayedMembers.size()) {
			showLoading();
			
			SortGroupMember member = displayedMembers.get(position);
			GroupMemberInfo groupMember = member.groupMember;
			groupMember.setGroupRole(1);
			groupManager.updateMemberInfo(groupMember);
		}
		
	}

	@Override
	public void onDisableAdmin(int position) {
		
		// Same flow as onSetAdmin but with role value 2.
		if (position < displayedMembers.size()) {
			showLoading();
			
			SortGroupMember member = displayedMembers.get(position);
			GroupMemberInfo groupMember = member.groupMember;
			groupMember.setGroupRole(2);
			
			groupManager.updateMemberInfo(groupMember);
		}
	}

	/**
	 * The row id, not the position, indexes displayedMembers; a member without user info opens
	 * nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 
		if (id < displayedMembers.size()) {
			SortGroupMember member = displayedMembers.get((int) id);
			GroupMemberInfo groupMember = member.groupMember;
			
			if (groupMember.getUserInfo() != null) {
				Intent intent = new Intent(this, FriendInfoActivity.class);
				intent.putExtra("user_info", groupMember.getUserInfo());
				startActivity(intent);
			}
		}
		
	}

}
