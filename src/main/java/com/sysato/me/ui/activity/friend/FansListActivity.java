/*
 * Shows a pull-to-refresh list of accounts loaded through
 * FriendAccountManager.loadRecommendedAccounts and opens a profile when a row is tapped. Pulling
 * down reloads from the start, and pulling up requests nextUrl. Results arrive as Messages at
 * ListMessageHandler, which calls showAccounts or clearLoadingState. users is created in the
 * constructor and handed to the adapter, so it is refilled in place rather than replaced, and
 * nextUrl together with isLoadingMore decides whether a further page may be requested.
 */
package com.sysato.me.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.model.vo.PublicAccountList;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.FollowerAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.util.ArrayList;

public class FansListActivity extends WZActivity implements OnClickListener, 
															OnItemClickListener, 
															OnRefreshListener2<ListView>{

	private Button backButton;
	private PullToRefreshListView refreshList;
	private ListView listView;
	private FollowerAdapter userAdapter;
	private ArrayList<UserInfo> users;
	private boolean isLoadingMore;
	private RelativeLayout emptyLayout;
	private String nextUrl;
	private FriendAccountManager accountManager;
	
	public FansListActivity(){
		users = new ArrayList<UserInfo>();
	}
	
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private Handler messageHandler = new ListMessageHandler();
    private class ListMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 800009: // 列表加载完成
                PublicAccountList result = (PublicAccountList) msg.obj;
                showAccounts(result);
                break;

            case 800010: // 列表加载失败
                clearLoadingState();
                break;

            default:
                break;
            }
        }
    }
	
	private void showAccounts(PublicAccountList result) {
		// Ends the pull animation and clears the load-more flag before the content changes.
		refreshList.onRefreshComplete();
		isLoadingMore = false;
		if (result == null || result.getPublicAccounts() == null || result.getPublicAccounts().isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		// The list is always replaced by the result, also after a pull-up load. A null or empty
		// result leaves it empty and shows the empty layout.
		users.clear();
		if(result != null && result.getPublicAccounts() != null && !result.getPublicAccounts().isEmpty()) {
			users.addAll(result.getPublicAccounts());
		}
		
		nextUrl = result != null ? result.getNextUrl() : null;
		// Pull-up is enabled only when there are users and a next page. For example, 20 users with
		// a nextUrl give BOTH, while no nextUrl gives PULL_FROM_START.
		if(users.size() <= 0 || TextUtils.isEmpty(nextUrl)) {
			refreshList.setMode(Mode.PULL_FROM_START);
		} else {
			refreshList.setMode(Mode.BOTH);
		}
		userAdapter.notifyDataSetChanged();
	}
	
	private void clearLoadingState() {
		refreshList.onRefreshComplete();
		// On failure the empty layout is shown, but the current rows stay in the adapter.
		emptyLayout.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.fans_list_back_btn);
		backButton.setOnClickListener(this);
		
		refreshList = (PullToRefreshListView) findViewById(R.id.fans_pull_refresh_list);
		refreshList.setOnRefreshListener(this);
		RefreshLabelHelper.setPullDownLabels(refreshList, this);
		listView = refreshList.getRefreshableView();

		userAdapter = new FollowerAdapter(this, users);
		listView.setAdapter(userAdapter);
		listView.setOnItemClickListener(this);
		
		emptyLayout = (RelativeLayout)findViewById(R.id.fans_no_data_layout);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fans_list);
		
		initViews();
		accountManager = FriendAccountManager.getInstance();
		accountManager.loadRecommendedAccounts(false, null);
	    accountManager.addListener(messageHandler);
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	    accountManager.removeListener(messageHandler);
	}
	
	@Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	    // Passes false and no url, so the fetch starts from the beginning.
	    accountManager.loadRecommendedAccounts(false, null);
	}

	@Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	    // Pull-ups are ignored while a load-more is pending or when there is no next page.
	    if (!isLoadingMore && !TextUtils.isEmpty(nextUrl)) {
	        isLoadingMore = true;
	        accountManager.loadRecommendedAccounts(true, nextUrl);
	    }
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
        case R.id.fans_list_back_btn:
            finish();
            break;

        default:
            break;
		}
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(FansListActivity.this, FriendInfoActivity.class);
		// The row id, not the position, is used as the index into users.
		intent.putExtra("user_info", users.get((int)id));
		startActivity(intent);
    }

}
