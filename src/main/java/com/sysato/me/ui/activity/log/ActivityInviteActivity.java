/*
 * Lets the user pick friends and groups to invite to one activity, then sends the invitation
 * through PublishManager. On every resume, cached friends are wrapped as sortable entries, copied
 * into the displayed list and sorted, and the search box filters that list by display name.
 * Selected users are kept in a list for the horizontal strip and in a map by user id for the
 * adapter. Users already in the activity are marked disabled once the joined members arrive. All
 * PublishManager replies come back through the handler, which hides the loading indicator and
 * either finishes the screen or shows an error toast.
 */
package com.sysato.me.ui.activity.log;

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
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.SortUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.activity.group.InviteGroupActivity;
import com.sysato.me.ui.adapter.HorizontalUserAdapter;
import com.sysato.me.ui.adapter.SelectUserAdapter;
import com.sysato.me.ui.adapter.SelectUserAdapter.SectionHeader;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ActivityInviteActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = ActivityInviteActivity.class
			.getSimpleName();

	private Button backButton;
	private Button doneButton;
	private EditText searchEdit;
	private ListView contactList;
	private RelativeLayout selectedLayout;
	private HorizontalListView selectedList;

	private SelectUserAdapter contactAdapter;
	private HorizontalUserAdapter selectedAdapter;

	private PublishManager inviteManager;
	
	private PublishInfo activityInfo;

	/**
	 * Full friend list from the cache, rebuilt on each resume; displayedContacts is the filtered
	 * and sorted view that the adapter shows.
	 */
	private ArrayList<SortUserInfo> allContacts = new ArrayList<SortUserInfo>();

	private ArrayList<SortUserInfo> displayedContacts = new ArrayList<SortUserInfo>();
	/**
	 * selectedUsers and selectedUserMap must change together: the list gives the strip its order
	 * and positions, and the map gives lookup by user id.
	 */
	private ArrayList<UserInfo> selectedUsers = new ArrayList<UserInfo>();
	private HashMap<Long, UserInfo> selectedUserMap = new HashMap<Long, UserInfo>();
	private ArrayList<GroupInfo> selectedGroups = new ArrayList<GroupInfo>();
	/**
	 * Replaced wholesale when joined members arrive, so the adapter must be handed the new map
	 * each time.
	 */
	private HashMap<Long, UserInfo> joinedUserMap = new HashMap<Long, UserInfo>();	
	/**
	 * Holds one header row, the entry that opens the group picker; it is hidden while a search
	 * filter is active.
	 */
	private ArrayList<SectionHeader> headerItems = new ArrayList<SelectUserAdapter.SectionHeader>();

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the whole trimmed box text rather than the changed span, so the filter always
			// reflects the current query.
			String filterStr = searchEdit.getText().toString().trim();
			filterContacts(filterStr);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private AdapterView.OnItemClickListener selectedItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Position indexes selectedUsers, because the strip's adapter is built on that list;
			// removing the last user hides the strip.
			if (selectedUsers.size() > 0) {			
				UserInfo user = selectedUsers.get(position);
				selectedUsers.remove(user);
				selectedUserMap.remove(user.getUserId());
				updateDoneButton();
				if(selectedUsers.size() <= 0){
					selectedLayout.setVisibility(View.GONE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_activity_invite);

		inviteManager = PublishManager.getInstance();
		inviteManager.addListener(handler);
		// A recreated activity restores its activity info from the saved state, which
		// onSaveInstanceState writes.
		if (savedInstanceState == null) {
			activityInfo = (PublishInfo) this.getIntent().getSerializableExtra("activity_info");
		} else {
			activityInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
		}
		if(activityInfo == null){
			finish();
		} else {
			// Views must be bound before initAdapters, which attaches adapters to contactList and
			// selectedList.
			clearLoadingState();
			initAdapters();
			// The loading indicator stays up until the handler gets a joined-members result
			// (300031 or 300032).
			showLoading();
			inviteManager.getJoinedMembers(activityInfo);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the return from the group picker, so the contact list is
		// reloaded each time.
		loadContacts();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("activity_info", activityInfo);
	}

	@Override
	protected void onDestroy() {
		inviteManager.removeListener(handler);
		super.onDestroy();
	}

	private void clearLoadingState() {
		backButton = (Button)this.findViewById(R.id.activity_invite_back_btn);
		backButton.setOnClickListener(this);
		doneButton = (Button)this.findViewById(R.id.activity_invite_done_btn);
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(this);
		contactList = (ListView)this.findViewById(R.id.activity_invite_listview);
		contactList.setOnItemClickListener(this);
		contactList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				// Returning false leaves the touch to the list, so scrolling and item clicks still
				// work after the keyboard is hidden.
				return false;
			}
		});
		searchEdit = (EditText) findViewById(R.id.list_select_search_et);
		searchEdit.addTextChangedListener(searchWatcher);
		selectedLayout = (RelativeLayout) this.findViewById(R.id.activity_invite_horizontal_rl);
		selectedLayout.setVisibility(View.GONE);
		selectedList = (HorizontalListView) this.findViewById(R.id.activity_invite_horizontal_lv);
		selectedList.setOnItemClickListener(selectedItemClickListener);
	}

	private void initAdapters() {
		headerItems.add(new SectionHeader(getString(R.string.activity_title_create_group_item), null));
		contactAdapter = new SelectUserAdapter(this, displayedContacts);
		contactAdapter.setHeaders(headerItems);
		contactAdapter.setSelectedUsers(selectedUserMap);
		contactAdapter.setDisabledUsers(joinedUserMap);
		contactList.setAdapter(contactAdapter);
		selectedAdapter = new HorizontalUserAdapter(this, selectedUsers);
		selectedList.setAdapter(selectedAdapter);
	}

	private void loadContacts() {
		AsyncTask<Void, Void, List<SortUserInfo>> task = new AsyncTask<Void, Void, List<SortUserInfo>>() {

			@Override
			protected List<SortUserInfo> doInBackground(Void... params) {
				List<UserInfo> users = FriendManager.getInstance()
						.getCachedFriends();
				if (users == null || users.isEmpty()) {
					// An empty or missing cache yields null, which leaves allContacts empty.
					return null;
				}
				List<SortUserInfo> sortUsers = new ArrayList<SortUserInfo>();
				for (UserInfo user : users) {
					sortUsers.add(new SortUserInfo(user));
				}
				return sortUsers;
			}

			@Override
			protected void onPostExecute(List<SortUserInfo> users) {
				allContacts.clear();
				if (users != null) {
					allContacts.addAll(users);
				}

				// While a search query is in the box, the displayed list is left alone; the new
				// contacts show up only when the text changes next.
				if (searchEdit.getText().toString().trim().length() <= 0) {
					displayedContacts.clear();
					if (!allContacts.isEmpty()) {
						displayedContacts.addAll(allContacts);
						sortContacts();
					}
					contactAdapter.notifyDataSetChanged();
				}

				super.onPostExecute(users);
			}
		};

		task.execute();
	}

	private void sortContacts() {
		Collections.sort(displayedContacts, new Comparator<SortUserInfo>() {

			@Override
			public int compare(SortUserInfo lhs, SortUserInfo rhs) {
				// Orders entries by their sortKey field, in ascending order.
				return lhs.sortKey.compareTo(rhs.sortKey);
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.activity_invite_back_btn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.activity_invite_done_btn:
			// With nothing selected, Done acts like Back and reports a cancelled result.
			if (selectedUsers.size() <= 0 && selectedGroups.size() <= 0) {
				setResult(RESULT_CANCELED);
				finish();
			} else {
				hideKeyboard();
				sendInvite();
			}
			break;
		default:
			break;
		}
	}

	private void sendInvite() {
		// Only ids are sent; the handler dismisses this loading indicator on either the success or
		// the failure reply.
		showLoading();
		ArrayList<Long> userIds = new ArrayList<Long>();
		for (UserInfo user : selectedUsers) {
			userIds.add(user.getUserId());
		}
		ArrayList<Long> groupIds = new ArrayList<Long>();
		for (GroupInfo group : selectedGroups) {
			groupIds.add(group.getId());
		}
		inviteManager.inviteUsers(userIds, groupIds, activityInfo);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LogManager.info(TAG, "onItemClick: " + position);
		// A negative id is taken as the header row and opens the group picker, passing in the
		// groups chosen so far; request code 1 is matched in onActivityResult.
		if (id < 0) {
			Intent intent = new Intent(this, InviteGroupActivity.class);
			intent.putExtra("selected_groups", selectedGroups);
			startActivityForResult(intent, 1);
		} else {
			// The item id, not the position, indexes displayedContacts, so the header row does not
			// shift the index.
			UserInfo user = displayedContacts.get((int)id).userInfo;
			if (user != null && !joinedUserMap.containsKey(user.getUserId())) {
				// Tapping toggles selection: an unselected user is appended to both collections, a
				// selected one is removed from both, and users already joined are ignored.
				UserInfo temp = selectedUserMap.get(user.getUserId());
				if (temp == null) {
					selectedUsers.add(user);
					selectedUserMap.put(user.getUserId(), user);
				} else {
					selectedUsers.remove(temp);
					selectedUserMap.remove(temp.getUserId());
				}
				updateDoneButton();
				if(selectedUsers.size() > 0) {
					selectedLayout.setVisibility(View.VISIBLE);
					// Scrolls the strip to its last entry, which is the user just added.
					selectedList.setSelection(selectedUsers.size() - 1);
				} else {
					selectedLayout.setVisibility(View.GONE);
				}
			}
		}
	}

	private void updateDoneButton() {
		if (selectedUsers.isEmpty() && selectedGroups.isEmpty()) {
			doneButton.setEnabled(false);
		} else {
			doneButton.setEnabled(true);
		}

		// Both adapters are redrawn so that the check marks in the list and the strip stay in
		// step.
		contactAdapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();
	}

	private void filterContacts(String filter) {
		// With no contacts loaded, the displayed list is left as it is.
		if (allContacts.isEmpty()) {
			return;
		}

		displayedContacts.clear();
		if (!TextUtils.isEmpty(filter)) {
			// Headers are dropped while filtering, so the group-picker row shows only when the
			// query is empty.
			contactAdapter.setHeaders((ArrayList<SectionHeader>) null);
			synchronized (allContacts) {
				List<SortUserInfo> temp = new ArrayList<SortUserInfo>();
				for (SortUserInfo sortUser : allContacts) {
					// Keeps each contact whose display name contains the query text.
					if (sortUser.userInfo.getDisplayName().contains(filter)) {
						temp.add(sortUser);
					}
				}
				if (!temp.isEmpty()) {
					displayedContacts.addAll(temp);
					sortContacts();
				}
			}
		} else {
			contactAdapter.setHeaders(headerItems);
			displayedContacts.addAll(allContacts);
			sortContacts();
		}
		contactAdapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1:
			// Groups are cleared first, so a picker that returns without RESULT_OK leaves no
			// groups selected.
			selectedGroups.clear();
			if (resultCode == RESULT_OK) {
				ArrayList<GroupInfo> groups = (ArrayList<GroupInfo>) data
						.getSerializableExtra("selected_groups");
				selectedGroups.addAll(groups);
			}
			// Same enabling rule as updateDoneButton, applied without redrawing the adapters.
			if (selectedGroups.isEmpty() && selectedUsers.isEmpty()) {
				doneButton.setEnabled(false);
			} else {
				doneButton.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 300016: {
				dismissLoading();
				// Success: a confirmation toast is shown and the screen closes.
				ToastUtils.showToast(R.string.alert_activity_send_invite_success);
				ActivityInviteActivity.this.finish();
			}
				break;

			case 300017: {
				dismissLoading();
				Object data = msg.obj;
				if (data instanceof Bundle) {
					// The error code under "publish_error" and the invite-failed string together
					// build the toast text.
					int errorCode = ((Bundle) data).getInt("publish_error");
					ToastUtils.showToast(new ActivityErrorInfo(errorCode, ActivityInviteActivity.this)
							.getErrorMessage(R.string.alert_activity_send_invite_failed));
				}
				break;
			}
			
			case 300031: {
				dismissLoading();
				@SuppressWarnings("unchecked")
				HashMap<Long, UserInfo> disabledUsers = (HashMap<Long, UserInfo>)msg.obj;
				// The field now points to a new map, so it is passed to the adapter again before
				// redrawing.
				joinedUserMap = disabledUsers;
				contactAdapter.setDisabledUsers(joinedUserMap);
				contactAdapter.notifyDataSetChanged();
				break;
			}
			
			case 300032: {
				dismissLoading();
				// Unlike 300017, msg.obj is cast straight to a Bundle without a type check.
				int errorCode = ((Bundle)msg.obj).getInt("publish_error");
				ToastUtils.showToast(new ActivityErrorInfo(errorCode, ActivityInviteActivity.this)
						.getErrorMessage(R.string.alert_get_activity_joined_failed));
				break;
			}

			default:
				break;
			}
		}
	};
}
