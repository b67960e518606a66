/*
 * Shows pending friend requests and lets the user approve them. The list is filled from
 * FriendManager's cached new friends on an AsyncTask, sorted by descending friend id, and shown by
 * NewFriendAdapter over the shared newFriends list. On open, the cache is shown first and then a
 * refresh calls refreshNewFriendList. friendHandler is registered before any request and reloads
 * the cache after a successful refresh, an approval, or message 100011. Notifications 1002 and
 * 1003 are cancelled on resume and again on destroy.
 */
package com.sysato.me.ui.activity.friend;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.NewFriendAdapter;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FriendsNewActivity extends WZActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, NewFriendAdapter.NewFriendListener {
    
    private PullToRefreshListView pullRefreshList;
    private ListView              listView;
    private NewFriendAdapter      newFriendAdapter;
    private ImageButton           addBtn;
    
    private NotificationManager   notificationManager;
    
    private FriendManager         friendManager;
    private ArrayList<UserInfo>   newFriends = new ArrayList<>();
    
    // activity callback methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        friendManager = FriendManager.getInstance();
        // Registered before the first refresh starts, so its reply cannot arrive with no listener
        // attached.
        friendManager.addListener(friendHandler);
        
        setContentView(R.layout.activity_friends_new);
        
        initViews();
        initAdapter();
        
        loadNewFriends();
        // Enters the refreshing state and asks for a fresh list (the library's setRefreshing alone
        // does not call the refresh listener).
        PullToRefreshHelper.startRefresh(pullRefreshList, this);
    }
    
    private void initViews() {
        
        Button backBtn = (Button) findViewById(R.id.friend_new_back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        addBtn = (ImageButton) findViewById(R.id.friend_new_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.sysato.me.ui.activity.FRIENDSEARCH_INTRACIRCLE_MARKET");
                startActivity(intent);
            }
        });
        
        pullRefreshList = (PullToRefreshListView) findViewById(R.id.new_friend_pull_refresh_list);
        pullRefreshList.setOnRefreshListener(this);
        // Only pull-down refresh is enabled, so onPullUpToRefresh, which is empty, is never
        // needed.
        pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        
        RefreshLabelHelper.setPullDownLabels(pullRefreshList, this);
        RefreshLabelHelper.setPullUpLabels(pullRefreshList, this);

        listView = pullRefreshList.getRefreshableView();
    }
    
    private void initAdapter() {
        // The adapter keeps the newFriends reference, so showFriends changes that list in place
        // instead of replacing it.
        newFriendAdapter = new NewFriendAdapter(this, newFriends, this);
        listView.setAdapter(newFriendAdapter);
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    
    /**
     * Only the user is used; alias and updateTime are ignored, and a null user does nothing. The
     * loading is dismissed on reply 100007 or 100008.
     */
    @Override
    public void onApprove(UserInfo userInfo, String alias, long updateTime) {
        if (userInfo != null) {
            showLoading();
            friendManager.addPendingFriend(userInfo);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        notificationManager.cancel(1002);
        notificationManager.cancel(1003);
    }
    
    @Override
    protected void onDestroy() {
        friendManager.removeListener(friendHandler);
        notificationManager.cancel(1002);
        notificationManager.cancel(1003);
        
        super.onDestroy();
    }
    
    // private Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private void loadNewFriends() {
        // Each call starts its own task that reads the cache off the main thread and replaces the
        // list on it. Overlapping loads each clear and refill newFriends, so the last one to
        // finish decides what is shown.
        new AsyncTask<Void, Void, ArrayList<UserInfo>>() {
            
            @Override
            protected ArrayList<UserInfo> doInBackground(Void... params) {
                return loadCachedFriends(params);
            }
            
            @Override
            protected void onPostExecute(ArrayList<UserInfo> result) {
                showFriends(result);
            }
            
            protected ArrayList<UserInfo> loadCachedFriends(Void... params) {
                return friendManager.getCachedNewFriends();
            }
            
            protected void showFriends(ArrayList<UserInfo> friends) {
                newFriends.clear();
                // A null or empty result still notifies the adapter, so rows left from an earlier
                // load disappear.
                if (friends == null || friends.isEmpty()) {
                    newFriendAdapter.notifyDataSetChanged();
                } else {
                    newFriends.addAll(friends);
                    sortNewFriends();
                    newFriendAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }
    
    private void sortNewFriends() {
        // newest friend request (highest friend id) first
        Collections.sort(newFriends, new Comparator<UserInfo>() {
            
            @Override
            public int compare(UserInfo lhs, UserInfo rhs) {
                return compareByFriendId(lhs, rhs);
            }
            
            public int compareByFriendId(UserInfo lhs, UserInfo rhs) {
                // Explicit comparisons return -1, 0 or 1 without subtracting ids. For example, lhs
                // id 5 and rhs id 9 return 1, which puts id 9 first.
                if (lhs.getFriendId() < rhs.getFriendId()) {
                    return 1;
                } else if (lhs.getFriendId() == rhs.getFriendId()) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }
    
    // onRefreshListener2 methods
    /////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        friendManager.refreshNewFriendList();
    }
    
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        
    }
    
    // handler
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private Handler friendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            // A successful refresh ends the pull animation, reloads the cache and resets
            // FriendManager's new-friend count to 0.
            case 100004: {
                pullRefreshList.onRefreshComplete();
                
                loadNewFriends();
                friendManager.setNewFriendCount(0);
            }
                break;
            case 100003: {
                // A failed refresh only ends the animation and shows a toast; the list keeps what
                // it had.
                pullRefreshList.onRefreshComplete();
                ToastUtils.showToast(getString(R.string.alert_request_failed));
            }
                break;
            case 100007: {
                // After an approval succeeds, the cache is reloaded so the list reflects the
                // approved request.
                dismissLoading();
                ToastUtils.showToast(getString(R.string.alert_friend_approve_success));
                
                loadNewFriends();
            }
                break;
            case 100008: {
                dismissLoading();
                ToastUtils.showToast(getString(R.string.alert_request_failed));
            }
                break;
            // 100011 reloads the cache without touching the refresh or loading state.
            case 100011: {
                loadNewFriends();
            }
                break;
            default: {
            }
                break;
            }
        }
    };

}
