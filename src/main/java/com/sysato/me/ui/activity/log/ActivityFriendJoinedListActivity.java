/*
 * Shows the users who joined one activity, in a pull-to-refresh list, and opens a user's profile
 * when tapped. The activity info comes from the launching intent, and the screen closes at once
 * without it. FriendManager supplies a shared FriendPager scoped to that activity id, which this
 * screen fills 20 at a time. Pull-down and pull-up ask the manager for data, and the results come
 * back as messages to the handler. The handler then stops the spinner, redraws the list and turns
 * pull-up on or off depending on whether more data remains.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.sysato.me.data.friend.FriendManager;
import com.sysato.me.data.user.FriendPager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.adapter.FriendJoinedAdapter;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;

public class ActivityFriendJoinedListActivity extends WZActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

	private Button backButton;
	private PullToRefreshListView pullRefreshList;
	private ListView listView;
	private FriendJoinedAdapter adapter;
	
	private FriendManager dataManager;	
	private PublishInfo activityInfo;
	/**
	 * Pager taken from FriendManager and tied to this activity id; the adapter, both load methods
	 * and the handler all read and change this one object.
	 */
	private FriendPager joinedList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_friend_joined_list);

		// Must run before the adapter is attached below, because it is what assigns listView and
		// pullRefreshList.
		clearLoadingState();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			activityInfo = (PublishInfo) bundle.getSerializable("activity_info");
		}
		// Finishing here happens before any listener is registered, so onDestroy has to cope with
		// a null dataManager.
		if (activityInfo == null) {
			finish();
			return;
		}
		
		dataManager = FriendManager.getInstance();
		dataManager.addListener(handler);		
		joinedList = dataManager.getFriendList();
		joinedList.setActivityId(activityInfo.getId());
		
		adapter = new FriendJoinedAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		// The first 20 entries load off the main thread, and the adapter gets the pager only in
		// onPostExecute, which runs on the UI thread after loading ends.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {				
				joinedList.loadMore(20);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				adapter.setData(joinedList);
				adapter.notifyDataSetChanged();
			}			
		};
		
		task.execute();
		// Also starts a pull-down refresh, which reaches onPullDownToRefresh; its reply arrives
		// later as a handler message.
		PullToRefreshHelper.startRefresh(pullRefreshList, this);
	}
	
	private void clearLoadingState() {
		backButton = (Button) this.findViewById(R.id.activity_friend_joined_list_back_btn);
		backButton.setOnClickListener(this);

		pullRefreshList = (PullToRefreshListView) findViewById(R.id.activity_friend_joined_pull_refresh_list);
		pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullRefreshList.setOnRefreshListener(this);
		RefreshLabelHelper.setPullDownLabels(pullRefreshList, this);
		RefreshLabelHelper.setPullUpLabels(pullRefreshList, this);
		listView = pullRefreshList.getRefreshableView();
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions here are one ahead of the pager's users, so a tap at position 1 opens
		// user 0; taps are ignored while the pager has no users.
		if(joinedList.getUsers() != null && joinedList.getUsers().size()>0){
			openUserInfo(joinedList.getUser(position-1));
		}
	}

	private void openUserInfo(UserInfo userInfo) {
		Intent intent = new Intent(this, FriendInfoActivity.class);
		intent.putExtra("user_info", userInfo);
		this.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.activity_friend_joined_list_back_btn:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		dataManager.refreshJoinedFriends(joinedList);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadMore();
	}

	/**
	 * Shows the next 20 entries when the pager reports it could; otherwise, if a cursor remains,
	 * asks the manager for more, and the spinner stops when the handler gets the reply.
	 */
	private void loadMore() {
		boolean hasShown = joinedList.loadMore(20);
		if (hasShown) {
			adapter.notifyDataSetChanged();
			pullRefreshList.onRefreshComplete();
		}
		else if (joinedList.hasCursor()) {
			dataManager.refreshUnjoinedFriends(joinedList);
		}
		
		// Pull-up stays on while either more entries or a cursor remain; for example, hasMore
		// false with hasCursor true still gives BOTH.
		if (!joinedList.hasMore() && !joinedList.hasCursor()) {
			pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		else {
			pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Null when onCreate finished early for lack of activity info.
		if (dataManager != null) {
			dataManager.removeListener(handler);
		}
		super.onDestroy();
	}
	
	/**
	 * Receives FriendManager results on the main thread; each handled case stops the refresh
	 * spinner only when the message carries a non-null pager.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 300001 : {
				Object data = msg.obj;
				if (data instanceof FriendPager) {
					FriendPager friendList = (FriendPager)data;
					if (friendList != null) {
						pullRefreshList.onRefreshComplete();
						
						// If the pager has nothing yet, the first page is shown through
						// updateLoadState and the refresh step is skipped.
						if (joinedList.size() <= 0) {
							updateLoadState();
							return;
						}
						// For a pager that already holds entries, it is refreshed and the pull-up
						// mode is then chosen by the cursor alone.
						joinedList.refresh();
						adapter.notifyDataSetChanged();
						if (joinedList.hasCursor()) {
							pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
						}
						else {
							pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				}
				
				break;
			}
			
			case 300002 : {
				Object data = msg.obj;
				if (data instanceof Bundle) {
					Bundle bundle = (Bundle)data;
					FriendPager friendList = (FriendPager) bundle.getSerializable("friend_joined_list");
					if (friendList != null) {
						pullRefreshList.onRefreshComplete();
					}
				}
				break;
			}
			
			case 300005 : {
				Object data = msg.obj;
				if (data instanceof FriendPager) {
					FriendPager friendList = (FriendPager)data;
					if (friendList != null) {
						pullRefreshList.onRefreshComplete();
						updateLoadState();
					}
				}
				break;
			}
			
			case 300006 : {
				Object data = msg.obj;
				if (data instanceof Bundle) {
					Bundle bundle = (Bundle)data;
					FriendPager friendList = (FriendPager) bundle.getSerializable("friend_joined_list");
					if (friendList != null) {
						pullRefreshList.onRefreshComplete();
						bundle.getInt("user_error");
					}
				}
				break;
			}
			
			default:
				break;
			}
		};
	};


	/**
	 * Same paging step as loadMore, but it neither requests further pages nor stops the spinner;
	 * it returns what the pager's loadMore reported.
	 */
	private boolean updateLoadState() {
		boolean hasShown = joinedList.loadMore(20);
		if (hasShown) {
			adapter.notifyDataSetChanged();
		}
		
		if (!joinedList.hasMore() && !joinedList.hasCursor()) {
			pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		else {
			pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
		}
		
		return hasShown;
	}
}
