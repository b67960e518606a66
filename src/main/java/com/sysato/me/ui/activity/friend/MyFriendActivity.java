/*
 * Shows the user's friend list with a search box and a new-friends row as list headers, a
 * friend-count footer, and an alphabet side bar that jumps to the first friend under a letter.
 * loadFriends reads the FriendManager cache on a worker thread, wraps each entry as SortUserInfo
 * and publishes the result on the UI thread into allFriends. displayedFriends is the sorted subset
 * the adapter shows, rebuilt from all friends or from the search filter. Friends reload on every
 * resume and whenever messageHandler reports a friend change.
 */
package com.sysato.me.ui.activity.friend;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.SortUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.StickyFriendAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListHeaderItemView;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.ui.view.WZListEmptyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyFriendActivity extends WZActivity implements View.OnClickListener,
		android.widget.AdapterView.OnItemClickListener, ListSideBar.OnLetterChangedListener {

	private TextView titleView;
	private ListSideBar sideBar;
	private TextView sortTextView;
	private StickyListHeadersListView listView;

	/**
	 * Header views in the order they are added to the list: search box first, then the new-friend
	 * row. The list is created in initAdapter and filled by initHeaders, and its size is the
	 * header offset used in onLetterChanged.
	 */
	private List<View> headerViews;
	private ListHeaderItemView newFriendHeader;
	/**
	 * False while a search query has removed newFriendHeader from the list; the row stays in
	 * headerViews, so this flag corrects the offset.
	 */
	private boolean newFriendHeaderAttached = true;

	private EditText searchEdit;
	private View clearButton;

	private WZListEmptyView emptyView;
	private TextView countView;

	private StickyFriendAdapter adapter;

	private FriendManager friendManager;

	/**
	 * Complete friend list from the last load, unsorted; it is replaced only on the UI thread in
	 * loadFriends and read by filterFriends.
	 */
	private ArrayList<SortUserInfo> allFriends = new ArrayList<SortUserInfo>();
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place and then
	 * followed by notifyDataSetChanged, never reassigned.
	 */
	private ArrayList<SortUserInfo> displayedFriends = new ArrayList<SortUserInfo>();

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear button shows for any character, even whitespace, while the filter uses the
			// trimmed text.
			clearButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
			filterFriends(s.toString().trim());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	private Handler hideHandler = new Handler();
	private Runnable hideSortRunnable = new Runnable() {
		@Override
		public void run() {
			sortTextView.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_friend);
		friendManager = FriendManager.getInstance();
		// The listener is paired with removeListener in onDestroy.
		friendManager.addListener(messageHandler);
		// initAdapter must run first: it creates headerViews, which initHeaders fills, and the
		// adapter that clearLoadingState sets on the list.
		this.initAdapter();
		this.clearLoadingState();
	}

	private void clearLoadingState() {
		this.findViewById(R.id.my_friend_back_btn).setOnClickListener(this);
		this.findViewById(R.id.my_friend_add_btn).setOnClickListener(this);

		titleView = (TextView) this.findViewById(R.id.my_friend_title_tv);

		listView = (StickyListHeadersListView) this.findViewById(R.id.my_friend_list_view);
		listView.setOnItemClickListener(this);
		// Touching the list hides the keyboard and moves focus to the title, which takes focus
		// from the search box and runs its focus listener. Returning false lets the list still
		// scroll and handle clicks.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				MyFriendActivity.this.hideKeyboard();
				MyFriendActivity.this.titleView.requestFocus();
				return false;
			}
		});

		sideBar = (ListSideBar) this.findViewById(R.id.my_friend_list_side_bar);
		sideBar.setOnTouchingLetterChangedListener(this);
		sortTextView = (TextView) this.findViewById(R.id.my_friend_list_sort_tv);
		sortTextView.setVisibility(View.INVISIBLE);

		emptyView = (WZListEmptyView) this.findViewById(R.id.my_friend_list_empty_view);
		emptyView.setVisibility(View.GONE);
		emptyView.setIconResource(R.drawable.list_empty_view_create_record_icon);
		emptyView.setTitleText(R.string.friend_list_empty_hint);
		emptyView.setSecondTitleText(R.string.friend_list_empty_second_hint);

		this.initHeaders();

		for (View view : this.headerViews) {
			listView.addHeaderView(view);
		}

		countView = new TextView(this);
		countView.setBackgroundColor(Color.WHITE);
		countView.setTextColor(Color.BLACK);

		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
			AbsListView.LayoutParams.MATCH_PARENT,
			AbsListView.LayoutParams.WRAP_CONTENT);
		countView.setLayoutParams(params);
		int topBottomPadding = this.getResources().getDimensionPixelSize(R.dimen.list_item_top_bottom_padding);
		countView.setPadding(0, topBottomPadding, 0, topBottomPadding);
		countView.setGravity(Gravity.CENTER);

		listView.addFooterView(countView);

		// The adapter is set only after all headers and the footer are added.
		listView.setAdapter(adapter);
	}

	/**
	 * friendManager must already be set, because the alert dot reads the new-friend count.
	 */
	private void initHeaders() {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_list_quick_search_view, null);
		headerViews.add(view);

		searchEdit = (EditText) view.findViewById(R.id.quick_search_editview);
		clearButton = view.findViewById(R.id.quick_search_editview_clear);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus hides the empty view. Losing focus shows it again only when
				// nothing is displayed and no query is typed.
				if (hasFocus) {
					emptyView.setVisibility(View.GONE);
				} else if (displayedFriends.isEmpty() && searchEdit.getText().toString().trim().length() <= 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		});
		searchEdit.addTextChangedListener(this.searchWatcher);
		clearButton.setOnClickListener(this);

		newFriendHeader = new ListHeaderItemView(this);
		headerViews.add(newFriendHeader);
		newFriendHeader.setIconRes(R.drawable.friend_list_header_item_new_friend);
		newFriendHeader.setTitleRes(R.string.friend_list_default_item_new);
		newFriendHeader.setAlertPointVisibility((friendManager.getNewFriendCount() > 0) ? View.VISIBLE : View.INVISIBLE);
		newFriendHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyFriendActivity.this.openNewFriends();
			}
		});
	}

	@Override
	public void onDestroy() {
		friendManager.removeListener(messageHandler);
		super.onDestroy();
	}

	private void initAdapter() {
		this.adapter = new StickyFriendAdapter(this, displayedFriends);
		this.headerViews = new ArrayList<View>();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadFriends();
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		// The item id is used as an index into displayedFriends; any id outside its range is
		// ignored.
		if (id < 0 || id >= displayedFriends.size()) {
			return;
		}

		Intent intent = new Intent(this, FriendInfoActivity.class);
		intent.putExtra("user_info", displayedFriends.get((int) id).userInfo);
		this.startActivity(intent);
	}

	@Override
	public void onLetterChanged(String letter) {
		sortTextView.setText(letter);
		sortTextView.setVisibility(View.VISIBLE);

		// Cancelling the pending hide before posting again keeps the bubble up for one second
		// after the latest letter.
		this.hideHandler.removeCallbacks(hideSortRunnable);
		this.hideHandler.postDelayed(hideSortRunnable, 1000L);

		int position = this.findPositionByLetter(letter);
		if (-1 != position) {
			// With both headers attached, friend index 3 maps to list position 3 + 2 = 5; during a
			// search the new-friend header is detached, so it maps to 4.
			listView.setSelection(position + this.headerViews.size() - (newFriendHeaderAttached ? 0 : 1));
		}
	}

	/**
	 * Returns the index in displayedFriends of the first friend whose sort key starts with letter,
	 * or -1. Because the list is sorted by sortKey, that index is the start of the letter's group.
	 */
	public int findPositionByLetter(String letter) {
		int position = 0;

		for (SortUserInfo userInfo : displayedFriends) {
			if (userInfo.sortKey.substring(0, 1).compareTo(letter) == 0) {
				return position;
			}
			position++;
		}

		return -1;
	}

	/**
	 * Sorts in place by sortKey with String.compareTo, which is case-sensitive and orders by
	 * character code.
	 */
	private void sortFriends() {
		Collections.sort(displayedFriends, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return this.compareSortKeys((SortUserInfo)o1, (SortUserInfo)o2);
			}

			public int compareSortKeys(SortUserInfo o1, SortUserInfo o2) {
				return o1.sortKey.compareTo(o2.sortKey);
			}
		});
	}

	/**
	 * The worker thread only reads the cache and builds wrappers; every list and view update runs
	 * in the runOnUiThread block, so allFriends and displayedFriends change only on the UI thread.
	 */
	private void loadFriends() {
		Thread workThread = new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<UserInfo> userInfos = FriendManager.getInstance().getCachedFriends();
				final List<SortUserInfo> sortedFriends = new ArrayList<SortUserInfo>();

				// The cache is null when there are no friends (the last one deleted): the list is
				// then emptied and the empty view shown.
				if (null != userInfos) {
					for (UserInfo userInfo : userInfos) {
						SortUserInfo sortUserInfo = new SortUserInfo(userInfo);
						sortedFriends.add(sortUserInfo);
					}
				}

				MyFriendActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MyFriendActivity.this.allFriends.clear();
						if (sortedFriends != null && ! sortedFriends.isEmpty()) {
							MyFriendActivity.this.allFriends.addAll(sortedFriends);
						}
						
						// While a query is typed, only allFriends is refreshed; the filtered list,
						// count and empty view stay as they are until the next text change
						// refilters.
						if (searchEdit.getText().toString().trim().length() > 0) {
							return;
						}
						displayedFriends.clear();
						if (!allFriends.isEmpty()) {
							displayedFriends.addAll(allFriends);
							MyFriendActivity.this.sortFriends();

							countView.setVisibility(View.VISIBLE);
							countView.setText(String.format(MyFriendActivity.this.getString(R.string.friend_count), allFriends.size()));
							emptyView.setVisibility(View.GONE);
						} else {
							countView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
	
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		workThread.start();
	}

	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// New friend count changed
			case 100024:
				refreshNewFriendAlert();
				break;
			// Friend list changed
			case 100002:
			case 100009:
			case 100012:
				loadFriends();
				break;
			// obj is cast to UserInfo, but onUserInfoChanged ignores it and reloads the whole
			// list.
			case 100013:
				UserInfo userInfo = (UserInfo) msg.obj;
				onUserInfoChanged(userInfo);
				break;
			default:
				break;
			}
		}
	};

	private void refreshNewFriendAlert() {
		newFriendHeader.setAlertPointVisibility((this.friendManager.getNewFriendCount() > 0) ? View.VISIBLE:
			View.INVISIBLE);
	}

	private void openNewFriends() {
		Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDSNEW_INTRACIRCLE_MARKET");
		this.startActivity(intent);
	}

	private void onUserInfoChanged(UserInfo userInfo) {
		loadFriends();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_friend_back_btn: {
			this.finish();
		}
			break;
		case R.id.my_friend_add_btn: {
			Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDSEARCH_INTRACIRCLE_MARKET");
			this.startActivity(intent);
		}
			break;
		case R.id.quick_search_editview_clear: {
			// Setting empty text fires searchWatcher, so filterFriends("") restores the full list
			// and reattaches the new-friend header. The focus is then dropped and regained, so the
			// focus listener runs for both changes.
			searchEdit.setText("");
			searchEdit.clearFocus();
			searchEdit.requestFocus();
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A non-empty query keeps friends whose display name contains it (case-sensitive). An empty
	 * query shows every friend. While allFriends is empty, typing changes nothing.
	 */
	private void filterFriends(String friendName) {
		if (allFriends.isEmpty()) {
			return;
		}
		
		displayedFriends.clear();
		
		if (!TextUtils.isEmpty(friendName)) {
			
			synchronized (allFriends) {
				List<SortUserInfo> inFilter = new ArrayList<SortUserInfo>();
				for (SortUserInfo sortedInfo : allFriends) {
					if (sortedInfo.userInfo.getDisplayName().contains(friendName)) {
						inFilter.add(sortedInfo);
					}
				}
				
				// This runs on every keystroke of a query; the flag lets the else branch reattach
				// the header only once.
				listView.removeHeaderView(newFriendHeader);
				newFriendHeaderAttached = false;
				countView.setVisibility(View.GONE);
				
				// With no matches the list is left empty and the empty view is not shown.
				if (!inFilter.isEmpty()) {
					displayedFriends.addAll(inFilter);
					this.sortFriends();
				}
			}
		} else {
			if (!newFriendHeaderAttached) {
				listView.addHeaderView(newFriendHeader);
				newFriendHeaderAttached = true;
			}

			if (allFriends.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				countView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				
				displayedFriends.addAll(allFriends);
				this.sortFriends();
			}
		}
		
		adapter.notifyDataSetChanged();
	}
	
}
