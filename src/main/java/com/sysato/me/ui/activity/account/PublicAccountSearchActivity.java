/*
 * Lets the user type a keyword, asks FriendAccountManager for matching public accounts and shows
 * them in a pull-up-to-load list whose rows carry a follow button. Requests go out through the
 * manager and every answer returns as a message to messageHandler, registered in onCreate and
 * removed in onDestroy, so the list, the paging state and the spinner change only there.
 * searchParameter keeps the keyword of the last search and the next-page URL from the last result,
 * and pull-up reuses both.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.model.vo.PubAccountSearchParameter;
import com.sysato.me.model.vo.PublicAccountList;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.adapter.GuessLikeAdapter;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

/**
 * 搜索公众号: searches public accounts by keyword, pulls up for the next page, and follows an
 * account from its row.
 */
public class PublicAccountSearchActivity extends WZActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
        GuessLikeAdapter.FollowClickListener {

    private EditText searchEdit;
    private PullToRefreshListView refreshListView;
    private GuessLikeAdapter adapter;
    /**
     * Backing list shared with the adapter; it is cleared and refilled on each result, so the
     * adapter's row ids index straight into it.
     */
    private ArrayList<UserInfo> users = new ArrayList<UserInfo>();

    private PubAccountSearchParameter searchParameter = new PubAccountSearchParameter();
    private FriendAccountManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_account_search);

        dataManager = FriendAccountManager.getInstance();
        dataManager.addListener(messageHandler);

        findViewById(R.id.public_account_search_back_btn).setOnClickListener(this);
        findViewById(R.id.public_account_search_btn).setOnClickListener(this);

        searchEdit = (EditText) findViewById(R.id.public_account_search_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    return true;
                }
                return false;
            }
        });

        refreshListView = (PullToRefreshListView) findViewById(R.id.public_account_search_list);
        RefreshLabelHelper.setPullUpLabels(refreshListView, this);
        // Paging stays off until a result says there is a next page, so pulling before any search
        // does nothing.
        refreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshListView.setOnRefreshListener(this);

        ListView listView = refreshListView.getRefreshableView();
        adapter = new GuessLikeAdapter(this, users, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        dataManager.removeListener(messageHandler);
        super.onDestroy();
    }

    private void search() {
        String keyword = searchEdit.getText().toString().trim();
        // A blank or all-space keyword sends no request and leaves the current list as it is.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        hideKeyboard();
        showLoading();
        searchParameter.setKeyWords(keyword);
        // Clearing the next URL and the paging flag makes a new keyword start from its first page
        // instead of continuing the previous one.
        searchParameter.setNextUrl(null);
        searchParameter.setNext(false);
        dataManager.loadAccountPage(keyword, false, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.public_account_search_back_btn:
            finish();
            break;
        case R.id.public_account_search_btn:
            search();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only ids that index into users open a profile; -1 or any other id out of range is
        // ignored.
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

    /**
     * Left empty: the list mode is only ever DISABLED or PULL_FROM_END, so a pull from the start
     * never fires.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        searchParameter.setNext(true);
        // Pages on with the keyword stored by the last search, not the text now in the field,
        // passing the next URL from the latest result.
        dataManager.loadAccountPage(searchParameter.getKeyWords(), true, searchParameter.getNextUrl());
    }

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The manager's list holds every page loaded for this keyword.
            case 800003: {
                dismissLoading();
                refreshListView.onRefreshComplete();

                PublicAccountList accounts = (PublicAccountList) msg.obj;
                // Replacing rather than appending avoids showing earlier pages twice.
                users.clear();
                users.addAll(accounts.getPublicAccounts());
                adapter.notifyDataSetChanged();

                searchParameter.setNextUrl(accounts.getNextUrl());
                // An empty or missing next URL ends paging; otherwise pull-up from the end is
                // enabled for the following page.
                refreshListView.setMode(TextUtils.isEmpty(accounts.getNextUrl())
                        ? PullToRefreshBase.Mode.DISABLED : PullToRefreshBase.Mode.PULL_FROM_END);
                if (users.isEmpty()) {
                    ToastUtils.showToast(R.string.alert_search_public_account_empty);
                }
            }
                break;

            case 800004:
                // A failed load keeps the rows already shown and the paging mode as they were.
                dismissLoading();
                refreshListView.onRefreshComplete();
                ToastUtils.showToast(R.string.alert_request_failed);
                break;

            case 800005:
                dismissLoading();
                // Redraws the rows without reloading them.
                adapter.notifyDataSetChanged();
                break;

            case 800006: {
                dismissLoading();
                // The failed account comes back in a Bundle under "user_info", and its display
                // name fills the failure message.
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
