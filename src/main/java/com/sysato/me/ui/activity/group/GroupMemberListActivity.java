/*
 * Lists the members of one group from GroupManager's local cache, asks the server for a fresh copy
 * on create, and reloads whenever groupHandler hears that members, roles or invitations changed.
 * loadMembers fills allMembers off the main thread. displayedMembers is the adapter's own list,
 * rebuilt from allMembers by filterMembers, or by loadMembers when no search text is present, and
 * always re-sorted with the owner first. The side bar, row clicks and row actions all index into
 * displayedMembers, so they follow whatever the search currently shows.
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
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.config.AppSettings;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.SortGroupMember;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.friend.FriendSelectActivity;
import com.sysato.me.ui.activity.message.ChatMessageActivity;
import com.sysato.me.ui.adapter.GroupMemberAdapter2;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 群成员: every member of the group passed as "group_info", owner first, then by sort key, with a
 * name search and a letter side bar. A row offers add friend or send message; members can invite
 * friends, and the owner and admins open member removal and the owner admin settings.
 */
public class GroupMemberListActivity extends WZActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, GroupMemberAdapter2.OnMemberActionListener {

	/**
	 * Restored from saved state before the intent is read; never null once onCreate passes its
	 * check.
	 */
	private GroupInfo groupInfo;
	private GroupManager groupManager;

	private TextView titleView;
	private EditText searchEdit;
	private View clearButton;
	private StickyListHeadersListView listView;
	private ListSideBar sideBar;
	private TextView sortHint;
	private View manageLayout;
	private View adminButton;

	private GroupMemberAdapter2 memberAdapter;
	/**
	 * The adapter's list: cleared and refilled in place and never replaced, because the adapter
	 * was given this same instance.
	 */
	private ArrayList<SortGroupMember> displayedMembers = new ArrayList<SortGroupMember>();
	/**
	 * Every member last read from the cache, regardless of the search text; the member count, the
	 * title and the invite exclusions use it.
	 */
	private ArrayList<SortGroupMember> allMembers = new ArrayList<SortGroupMember>();

	/**
	 * Used only to hide the letter hint after a delay.
	 */
	private Handler hideHandler = new Handler();

	private Runnable hideSortHintTask = new Runnable() {

		@Override
		public void run() {
			sortHint.setVisibility(View.GONE);
		}
	};

	private Handler groupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// members fetched from the server
			case 400008:
				// The manager is shared, so replies for other groups are ignored by comparing the
				// id carried in obj.
				if (msg.obj instanceof Long && ((Long) msg.obj).longValue() == groupInfo.getId()) {
					loadMembers();
				}
				break;

			case 400009:
				ToastUtils.showToast(R.string.alert_info_get_group_member_failed);
				break;

			// members invited
			case 400010:
				dismissLoading();
				loadMembers();
				break;

			case 400011:
				dismissLoading();
				ToastUtils.showToast(R.string.alert_info_invite_group_member_failed);
				break;

			// a member's role changed
			case 400020:
				loadMembers();
				break;

			// group disbanded
			case 400004:
				// Closes only when the disbanded group is the one shown.
				if (msg.obj instanceof GroupInfo && ((GroupInfo) msg.obj).getId() == groupInfo.getId()) {
					ToastUtils.showToast(getString(R.string.alert_group_disband));
					finish();
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_list);

		groupManager = GroupManager.getInstance();
		// The handler is registered before the group_info check, and onDestroy removes it even
		// when onCreate returns early.
		groupManager.addListener(groupHandler);

		if (savedInstanceState != null) {
			groupInfo = (GroupInfo) savedInstanceState.getSerializable("group_info");
		} else {
			groupInfo = (GroupInfo) getIntent().getSerializableExtra("group_info");
		}

		// Without a group nothing below can run, so the page closes before any view is set up.
		if (groupInfo == null) {
			finish();
			return;
		}

		initViews();

		memberAdapter = new GroupMemberAdapter2(this, 0, displayedMembers);
		memberAdapter.setListener(this);
		listView.setAdapter(memberAdapter);

		// The reply arrives as message 400008 and triggers loadMembers, while onResume has already
		// shown the cached list.
		groupManager.requestGroupMembers(groupInfo.getId());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("group_info", groupInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up whatever the cache received while another screen was
		// on top.
		if (groupInfo != null) {
			loadMembers();
		}
	}

	@Override
	protected void onDestroy() {
		groupManager.removeListener(groupHandler);
		super.onDestroy();
	}

	private void initViews() {
		findViewById(R.id.group_member_list_back_btn).setOnClickListener(this);
		findViewById(R.id.group_member_list_invite_btn).setOnClickListener(this);
		findViewById(R.id.group_member_list_remove_btn).setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.group_member_list_title_tv);
		manageLayout = findViewById(R.id.group_member_list_manage_layout);
		adminButton = findViewById(R.id.group_member_list_admin_btn);
		adminButton.setOnClickListener(this);

		searchEdit = (EditText) findViewById(R.id.quick_search_editview);
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button follows the raw text while filtering uses the trimmed text, so
				// a lone space shows the button but lists everyone.
				clearButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
				filterMembers(s.toString().trim());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		clearButton = findViewById(R.id.quick_search_editview_clear);
		clearButton.setOnClickListener(this);

		sortHint = (TextView) findViewById(R.id.group_member_list_sort_text);
		sortHint.setVisibility(View.INVISIBLE);
		sideBar = (ListSideBar) findViewById(R.id.group_member_list_side_bar);
		sideBar.setOnTouchingLetterChangedListener(new ListSideBar.OnLetterChangedListener() {

			@Override
			public void onLetterChanged(String letter) {
				sortHint.setText(letter);
				sortHint.setVisibility(View.VISIBLE);
				// Removing the pending hide first means the hint disappears one second after the
				// last letter change, not the first.
				hideHandler.removeCallbacks(hideSortHintTask);
				hideHandler.postDelayed(hideSortHintTask, 1000);

				int position = findSortPosition(letter);
				// -1 means no member starts with that letter, so the list stays where it is.
				if (-1 != position) {
					listView.setSelection(position);
				}
			}
		});

		listView = (StickyListHeadersListView) findViewById(R.id.group_member_list_view);
		listView.setOnItemClickListener(this);
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the list ends search input; returning false lets the list still scroll
				// and take clicks.
				if (searchEdit.isFocused()) {
					hideKeyboard();
					titleView.requestFocus();
				}
				return false;
			}
		});
	}

	/**
	 * Removal is offered to the owner and the admins, admin settings to the owner only.
	 */
	private void updateManageButtons() {
		// Looks up the current user among the cached members; if the user is not found, both
		// controls are hidden.
		GroupMemberInfo self = groupManager.getGroupMember(AppSettings.getInstance().getUserId(), groupInfo.getId());
		boolean owner = self != null && self.isGroupOwner();
		boolean admin = self != null && self.isGroupAdmin();

		manageLayout.setVisibility(owner || admin ? View.VISIBLE : View.GONE);
		adminButton.setVisibility(owner ? View.VISIBLE : View.GONE);
	}

	private void loadMembers() {
		new AsyncTask<Void, Void, List<SortGroupMember>>() {

			@Override
			protected List<SortGroupMember> doInBackground(Void... params) {
				// Reads the local cache only; a null result gives an empty list, so the title then
				// shows zero members.
				List<GroupMemberInfo> members = groupManager.getGroupMembers(groupInfo.getId());
				List<SortGroupMember> result = new ArrayList<SortGroupMember>();

				if (members != null) {
					for (GroupMemberInfo member : members) {
						result.add(new SortGroupMember(member));
					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(List<SortGroupMember> result) {
				allMembers.clear();
				allMembers.addAll(result);

				memberAdapter.setMemberCount(allMembers.size());
				titleView.setText(String.format(getString(R.string.group_member_list_title), allMembers.size()));
				// Roles may have changed with the reload, so the buttons are rechecked each time.
				updateManageButtons();

				// an active search keeps its matches until the text changes
				if (searchEdit.getText().toString().trim().length() <= 0) {
					displayedMembers.clear();
					displayedMembers.addAll(allMembers);
					sortMembers();
					memberAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	private void sortMembers() {
		// Example: an owner with key Z and members with keys A and C sort to Z, A, C.
		Collections.sort(displayedMembers, new Comparator<SortGroupMember>() {

			@Override
			public int compare(SortGroupMember lhs, SortGroupMember rhs) {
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

	private void filterMembers(String text) {
		displayedMembers.clear();

		if (TextUtils.isEmpty(text)) {
			displayedMembers.addAll(allMembers);
		} else {
			for (SortGroupMember member : allMembers) {
				// Plain substring match on the display name, case-sensitive: "an" matches "Dan"
				// but not "DAN".
				if (member.groupMember.getDisplayName().contains(text)) {
					displayedMembers.add(member);
				}
			}
		}

		// Sorting again keeps the owner on top after every filter.
		sortMembers();
		memberAdapter.notifyDataSetChanged();
	}

	/**
	 * Index of the first non-owner whose sort key starts with the letter, or -1.
	 */
	private int findSortPosition(String letter) {
		int index = 0;

		for (SortGroupMember member : displayedMembers) {
			// The owner is skipped because it sits at the top whatever its key; example: with
			// owner B, then A, then B, the letter B gives 2.
			if (!member.groupMember.isGroupOwner() && member.sortKey.substring(0, 1).equals(letter)) {
				return index;
			}
			index++;
		}

		return -1;
	}

	private UserInfo getMemberUser(int position) {
		// Positions outside the current displayed list give null, and every caller then does
		// nothing.
		if (position < 0 || position >= displayedMembers.size()) {
			return null;
		}
		return displayedMembers.get(position).groupMember.getUserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.group_member_list_back_btn:
			finish();
			break;

		case R.id.quick_search_editview_clear:
			searchEdit.setText("");
			break;

		// friends already in the group are shown but cannot be picked
		case R.id.group_member_list_invite_btn: {
			// Built from allMembers rather than the filtered view, so every member is marked
			// whatever the search shows.
			ArrayList<UserInfo> members = new ArrayList<UserInfo>();
			for (SortGroupMember member : allMembers) {
				members.add(member.groupMember.getUserInfo());
			}
			Intent intent = new Intent(this, FriendSelectActivity.class);
			intent.putExtra("action_type", 2);
			intent.putExtra("disable_users", members);
			startActivityForResult(intent, 7102);
		}
			break;

		case R.id.group_member_list_remove_btn: {
			Intent intent = new Intent(this, GroupMemberManagementActivity.class);
			intent.putExtra("group_info", groupInfo);
			startActivity(intent);
		}
			break;

		case R.id.group_member_list_admin_btn: {
			Intent intent = new Intent(this, GroupAdminManagmentActivity.class);
			intent.putExtra("group_info", groupInfo);
			startActivity(intent);
		}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// FriendSelectActivity returns the picked users with code 7102.
		if (requestCode == 7102 && resultCode == 7102 && data != null) {
			ArrayList<UserInfo> users = (ArrayList<UserInfo>) data.getSerializableExtra("users");
			// An empty pick starts nothing; otherwise the loading indicator stays until message
			// 400010 or 400011 dismisses it.
			if (users != null && !users.isEmpty()) {
				showLoading();
				groupManager.inviteMembers(users, groupInfo.getId());
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is used as the index; getMemberUser's range check returns null for any value
		// outside displayedMembers.
		UserInfo user = getMemberUser((int) id);
		if (user != null) {
			Intent intent = new Intent(this, FriendInfoActivity.class);
			intent.putExtra("user_info", user);
			startActivity(intent);
		}
	}

	@Override
	public void onAddFriend(int position) {
		UserInfo user = getMemberUser(position);
		if (user != null) {
			Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDVERIFY_INTRACIRCLE_MARKET");
			intent.putExtra("friend_verify", user);
			startActivity(intent);
		}
	}

	@Override
	public void onSendMessage(int position) {
		UserInfo user = getMemberUser(position);
		if (user != null) {
			ChatMessageActivity.startUserChat(this, user.getUserId());
		}
	}

	@Override
	public void onSetAdmin(int position) {
	}

	@Override
	public void onDisableAdmin(int position) {
	}
}
