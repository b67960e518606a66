/*
 * Shows FriendAccountManager's recommended public accounts in pages of 20 read from the manager's
 * cache, each page anchored on the last shown user's id. A pull down asks the manager to reload
 * from the start; a pull up first reads the next 20 from the cache and asks the manager for
 * another page only when the cache runs out. Load results arrive as message 800011 and go through
 * showUsers, the one place that fills the list, ends the refresh and sets the paging mode. Follow
 * clicks go to followUser and are answered by 800005 or 800006.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.adapter.GuessLikeAdapter;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐公众号: recommended public accounts, 20 a page, each with a follow button. Pull down reloads
 * from the first page, pull up shows the next accounts.
 */
public class RecommendOfficialAccountActivity extends WZActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
        GuessLikeAdapter.FollowClickListener {

    private PullToRefreshListView refreshListView;
    private GuessLikeAdapter adapter;
    private ArrayList<UserInfo> users = new ArrayList<UserInfo>();

    /**
     * True until the first resume, so the automatic first load happens once and not on every
     * return to this screen.
     */
    private boolean pendingRefresh = true;
    private FriendAccountManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_official_account);

        dataManager = FriendAccountManager.getInstance();
        dataManager.addListener(messageHandler);

        findViewById(R.id.recommend_official_account_back_btn).setOnClickListener(this);

        refreshListView = (PullToRefreshListView) findViewById(R.id.recommend_official_account_list);
        RefreshLabelHelper.setPullDownLabels(refreshListView, this);
        RefreshLabelHelper.setPullUpLabels(refreshListView, this);
        // Only pull down is allowed until a load shows there are more accounts to page through.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(this);

        adapter = new GuessLikeAdapter(this, users, this);
        ListView listView = refreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingRefresh) {
            pendingRefresh = false;
            PullToRefreshHelper.startRefresh(refreshListView, this);
        }
    }

    @Override
    protected void onDestroy() {
        dataManager.removeListener(messageHandler);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recommend_official_account_back_btn) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter gives -1 for its "no data" row.
        if (id < 0 || id >= users.size()) {
            return;
        }

        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("user_info", users.get((int) id));
        startActivity(intent);
    }

    @Override
    public void onFollowClick(UserInfo userInfo) {
        // The spinner stays up until 800005 or 800006 answers the follow.
        showLoading();
        dataManager.followUser(userInfo, false);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        dataManager.loadMoreRecommendOfficialAccounts(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        showUsers(false);
    }

    /**
     * Null when nothing is shown, the same anchor a reset uses.
     */
    private Long getLastUserId() {
        return users.isEmpty() ? null : users.get(users.size() - 1).getUserId();
    }

    /**
     * reset shows the first 20 cached accounts, otherwise the 20 after the last one shown. When
     * the cache has no more, the next page is asked for and the list is shown again on 800011.
     */
    private void showUsers(boolean reset) {
        // A reset reads from the start of the cache; otherwise it reads after the last shown id.
        // With 20 rows shown, this asks for up to 20 accounts following the 20th user's id.
        List<UserInfo> page = dataManager.getAccounts(reset ? null : getLastUserId(), 20);

        if (!reset && (page == null || page.isEmpty())) {
            // A true return leaves the refresh running until 800011 or 800012 arrives; a false one
            // falls through and ends the refresh with nothing added.
            if (dataManager.loadMoreRecommendOfficialAccounts(false)) {
                return;
            }
        } else {
            if (reset) {
                // Only a reset drops the rows shown so far; a page read after the last id is
                // appended.
                users.clear();
            }
            if (page != null) {
                users.addAll(page);
            }
            adapter.notifyDataSetChanged();
        }

        refreshListView.onRefreshComplete();
        // Pull up stays on only while the manager reports more accounts after the last shown id.
        refreshListView.setMode(dataManager.hasMoreAccounts(getLastUserId())
                ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
    }

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The Boolean tells whether the load began from the first page.
            case 800011:
                showUsers(((Boolean) msg.obj).booleanValue());
                break;

            case 800012:
                // A failed load ends the spinner but keeps the current rows and mode.
                refreshListView.onRefreshComplete();
                ToastUtils.showToast(R.string.alert_request_failed);
                break;

            // Followed: followUser has already marked the account.
            case 800005:
                dismissLoading();
                adapter.notifyDataSetChanged();
                break;

            case 800006: {
                dismissLoading();
                UserInfo userInfo = (UserInfo) ((Bundle) msg.obj).getSerializable("user_info");
                ToastUtils.showToast(String.format(getString(R.string.alert_follow_public_account_failed), userInfo.getDisplayName()));
            }
                break;

            default:
                break;
            }
        }
    };
}
