/*
 * Lists the followed public accounts from FriendAccountManager in sortKey order, with a search
 * box, a letter side bar, a header row and a banner ad. The first resume starts a pull refresh,
 * and each refresh calls refreshFriendList; the manager answers through messageHandler with a
 * loaded list (800001) or a failure (800002). sortedUsers holds everything loaded and
 * filteredUsers holds what the adapter shows, rebuilt from sortedUsers whenever the search text or
 * the loaded data changes. Tapping a row opens FriendInfoActivity with that account.
 */
package com.sysato.me.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.teltenor.lib.DamBanner;
import com.sysato.me.config.WooApplication;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.model.vo.SortUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.PublicAccountAdapter;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ListSideBar;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PublicAccountListActivity extends WZActivity implements View.OnClickListener,
                                                                    AdapterView.OnItemClickListener,
                                                                    PullToRefreshBase.OnRefreshListener<ListView>,
                                                                    ListSideBar.OnLetterChangedListener {

    private RelativeLayout bannerContainer;
    private DamBanner banner;

    private TextView titleText;
    private Button backButton;
    private ImageButton addButton;

    private RelativeLayout noDataLayout;

    private PullToRefreshListView pullRefreshList;
    private ListView listView;

    private ListSideBar sideBar;
    private TextView sortTipText;

    private EditText searchEdit;
    private ImageButton clearButton;

    private View headerView;
    private ImageView likeRemind;

    private PublicAccountAdapter adapter;

    /**
     * Makes only the first onResume start the automatic refresh.
     */
    private boolean firstResume = true;
    private FriendAccountManager dataManager;

    /**
     * Every loaded account wrapped with its sort key; filterUsers locks on it while searching.
     */
    private ArrayList<SortUserInfo> sortedUsers = new ArrayList<SortUserInfo>();

    /**
     * Shared by reference with PublicAccountAdapter, so it is exactly what the list shows and the
     * index used when a row is tapped.
     */
    private ArrayList<SortUserInfo> filteredUsers = new ArrayList<SortUserInfo>();

    private Handler delayHandler = new Handler();

    /**
     * Re-posted one second after each letter change, so the letter hint stays while the user keeps
     * dragging.
     */
    private Runnable hideSortTipTask = new Runnable() {

        @Override
        public void run() {
            sortTipText.setVisibility(View.GONE);
        }
    };

    /**
     * A non-empty filter keeps accounts whose display name contains it, case-sensitive: "Ne"
     * matches "News" but not "news". If nothing is loaded yet it returns early and leaves the
     * shown list alone. An empty filter restores the full sorted list and shows the no-data layout
     * only when nothing is loaded.
     */
    private void filterUsers(String filter) {
        if (filter.length() > 0) {
            noDataLayout.setVisibility(View.GONE);

            synchronized (sortedUsers) {
                //  必须要是已经加载有数据
                if (sortedUsers.isEmpty())
                    return;

                List<SortUserInfo> users = new ArrayList<SortUserInfo>();

                for (SortUserInfo user : sortedUsers) {
                    if (user.userInfo.getDisplayName().contains(filter))
                        users.add(user);
                }

                filteredUsers.clear();
                filteredUsers.addAll(users);
                sortFilteredUsers();
                adapter.notifyDataSetChanged();
            }
        } else {
            filteredUsers.clear();
            if (!sortedUsers.isEmpty()) {
                filteredUsers.addAll(sortedUsers);
                sortFilteredUsers();
                noDataLayout.setVisibility(View.GONE);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Orders by String.compareTo on sortKey, so upper-case keys come before lower-case ones; every
     * sortKey must be non-null.
     */
    private void sortFilteredUsers() {
        Collections.sort(filteredUsers, new Comparator<SortUserInfo>() {

            public int compareSortUsers(SortUserInfo a, SortUserInfo b) {
                String sa = a.sortKey;
                String sb = b.sortKey;
                return sa.compareTo(sb);
            }

            @Override
            public int compare(SortUserInfo lhs, SortUserInfo rhs) {
                return compareSortUsers(lhs, rhs);

            }
        });
    }

    private void initViews() {
        titleText = (TextView)findViewById(R.id.public_account_list_title_tv);
        // The title takes focus so the search box does not get it, and with it the keyboard, when
        // the screen opens.
        titleText.setFocusable(true);
        titleText.setFocusableInTouchMode(true);
        titleText.requestFocus();

        backButton = (Button)findViewById(R.id.public_account_list_back_btn);
        backButton.setOnClickListener(this);

        addButton = (ImageButton)findViewById(R.id.public_account_list_add_btn);
        addButton.setOnClickListener(this);

        clearButton = (ImageButton)findViewById(R.id.search_public_account_edit_clear_btn);
        clearButton.setOnClickListener(this);

        searchEdit = (EditText)findViewById(R.id.search_public_account_edit);
        searchEdit.addTextChangedListener(searchWatcher);

        noDataLayout = (RelativeLayout)findViewById(R.id.public_account_no_data_layout);

        pullRefreshList = (PullToRefreshListView)findViewById(R.id.public_account_pull_refresh_list);
        pullRefreshList.setOnRefreshListener(this);
        RefreshLabelHelper.setPullDownLabels(pullRefreshList, this);

        listView = pullRefreshList.getRefreshableView();

        sideBar = (ListSideBar)findViewById(R.id.public_account_side_bar);
        sortTipText = (TextView)findViewById(R.id.public_account_sort_tv);
        sideBar.setOnTouchingLetterChangedListener(this);

        // Starts invisible; hideSortTipTask later sets it GONE.
        sortTipText.setVisibility(View.INVISIBLE);

        adapter = new PublicAccountAdapter(this, filteredUsers);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        listView.setOnTouchListener(touchListener);

        // The header row is added to the list, so list positions are shifted from filteredUsers
        // indexes.
        initHeaderView();

        listView.addHeaderView(headerView);

        bannerContainer = (RelativeLayout)findViewById(R.id.banner_ad_container);

        banner = (DamBanner)findViewById(R.id.banner_ad);
        banner.setAnimateType(DamBanner.AnimateType.CoverBottom2Top);
        banner.setAdSize(DamBanner.Size.BannerAuto);
        // The banner's ad unit id is taken from the application before loading.
        banner.setAdUnitID(WooApplication.getSeptenaryKey());
        banner.load();
    }

    private void initHeaderView() {
        headerView = LayoutInflater.from(this).inflate(R.layout.publish_acount_like_layout, null);
        likeRemind = (ImageView)headerView.findViewById(R.id.public_acount_like_remind);
    }

    private void requestRefresh() {
        dataManager.refreshFriendList();
    }

    /**
     * Ends the pull indicator and rebuilds sortedUsers. While the search box holds text the shown
     * list is not touched here, so current search results stay until the text changes.
     */
    private void onUsersLoaded(ArrayList<UserInfo> users) {
        pullRefreshList.onRefreshComplete();

        sortedUsers.clear();
        if (sortedUsers != null && !users.isEmpty()) {
            for (UserInfo user : users) {
                sortedUsers.add(new SortUserInfo(user));
            }
        }

        if (searchEdit.getText().toString().trim().length() <= 0) {
            filteredUsers.clear();
            filteredUsers.addAll(sortedUsers);
            sortFilteredUsers();
            adapter.notifyDataSetChanged();

            if (filteredUsers.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                noDataLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A failed load keeps whatever is already shown; the no-data layout appears only if nothing is
     * shown.
     */
    private void onLoadFailed() {
        pullRefreshList.onRefreshComplete();
        if (filteredUsers.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }

    }

    private void goBack() {
        finish();
    }

    /**
     * 添加公众账号
     */
    private void openSearch() {
        // Opened by an implicit action string, so the target is whatever activity declares that
        // action.
        final Intent intent = new Intent("com.sysato.me.ui.activity.account.PUBLIC_ACCOUNT_SEARCH_INTRACIRCLE_MARKET");
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = FriendAccountManager.getInstance();
        dataManager.addListener(messageHandler);

        setContentView(R.layout.activity_public_account_list);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            // Starts one refresh on the first resume; later loads come from pull refreshes or the
            // handler.
            PullToRefreshHelper.startRefresh(pullRefreshList, this);
        }

        // Checked on every resume and again on message 800013, so the reminder follows the
        // manager's recommend-official state.
        updateLikeRemind();
    }

    private void updateLikeRemind() {
        if (dataManager.isRecommendOfficialEnabled())
            likeRemind.setVisibility(View.VISIBLE);
        else
            likeRemind.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataManager.removeListener(messageHandler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed, and it goes through goBack; every other key returns
        // false.
        boolean bres = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            bres = true;
        }

        return bres;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.public_account_list_back_btn:
            goBack();
            break;

        case R.id.public_account_list_add_btn:
            openSearch();
            break;

        case R.id.search_public_account_edit_clear_btn:
            if (searchEdit != null) {
                // Clearing the text fires searchWatcher, which hides this button and restores the
                // full list.
                searchEdit.setText("");
            }

            break;

        default:
            break;
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        requestRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
        // Position 1 opens the recommended official accounts page.
        if (1 == pos) {
            // 进入推荐公众号页
            startActivity(new Intent(this, RecommendOfficialAccountActivity.class));
        }

        // Header rows get id -1 from the wrapping header adapter, so only rows with id >= 0 are
        // looked up in filteredUsers, using the id as the index.
        if (id >= 0) {
            UserInfo userInfo = filteredUsers.get((int)id).userInfo;
            //点击进入好友详情页
            Intent intent = new Intent(this, FriendInfoActivity.class);
            intent.putExtra("user_info", userInfo);
            this.startActivity(intent);
        }
    }

    @Override
    public void onLetterChanged(String letter) {
        sortTipText.setText(letter);
        sortTipText.setVisibility(View.VISIBLE);
        // Removing the pending hide before posting a new one keeps a single timer, one second from
        // the last letter change.
        delayHandler.removeCallbacks(hideSortTipTask);
        delayHandler.postDelayed(hideSortTipTask, 1000);

        int position = positionForLetter(letter);

        // A position of 0 does not scroll the list.
        if (position > 0)
            listView.setSelection(position);

    }

    /**
     * Scans filteredUsers in order, comparing the first character of each sortKey with the letter.
     * It returns the index of the first exact match, or else the index of the last key before the
     * letter, or 0. Example: keys starting A, B, D and letter C give 1. Each sortKey needs at
     * least one character.
     */
    public int positionForLetter(String letter) {
        int index = 0;
        int result = 0;

        for (SortUserInfo user : filteredUsers) {
            String sortKey = user.sortKey;
            int resultCompare = sortKey.substring(0, 1).compareTo(letter);
            if (resultCompare < 0) {
                result = index;
            } else if (resultCompare == 0) {
                result = index;
                break;
            }

            index++;
        }

        return result;
    }

    private class AccountListHandler extends Handler {

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 800001: {
                dismissLoading();

                // Unchecked cast: the manager is expected to send an ArrayList of UserInfo with
                // this message.
                ArrayList<UserInfo> frnds = (ArrayList<UserInfo>)msg.obj;

                onUsersLoaded(frnds);
            }

            break;

            case 800002:
                dismissLoading();
                onLoadFailed();
                break;

            case 800005:
            case 800007:
                // These messages only trigger a fresh refreshFriendList.
                requestRefresh();
                break;

            case 800013:
                updateLikeRemind();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Built while the activity is constructed on the main thread, so manager messages are handled
     * on the UI thread.
     */
    private Handler messageHandler = new AccountListHandler();

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the trimmed text from the field itself, so spaces alone count as empty and the
            // clear button stays hidden.
            String s1 = searchEdit.getText().toString().trim();

            if (s1.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);

            } else {
                clearButton.setVisibility(View.GONE);
            }

            filterUsers(s1);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch on the list hides the keyboard; returning false lets the list still scroll
            // and take clicks.
            hideKeyboard();
            return false;
        }
    };
}
