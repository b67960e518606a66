/*
 * Shows a new user a list of recommended accounts, preselects up to the first three of the first
 * load, and on the complete button or back requires at least min(3, list size) selections before
 * following each selected account. Data comes from FriendAccountManager: pull-down only asks the
 * manager to reload, and the list is filled when messageHandler receives message 800011, which
 * runs loadUsers on a worker thread and applies the result on the UI thread. Pull-up pages 20 at a
 * time from the last shown user id, and updateRefreshMode switches pull-up on or off. When a
 * follow reply for the last-followed account reaches the handler, the screen moves to
 * NewCommerLoggedActivity and finishes.
 */
package com.sysato.me.ui.activity.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.account.FriendAccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.util.NetworkUtils;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewCommerRecommendAccountActivity extends WZActivity implements View.OnClickListener,
                                                                             AdapterView.OnItemClickListener,
                                                                             PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private BaseAdapter adapter;

    /**
     * Shared by reference with the adapter, so every change here must be followed by
     * notifyDataSetChanged to reach the screen; it is only changed on the UI thread.
     */
    private List<UserInfo> userList;
    /**
     * Keyed by user id, so preselection and toggling never hold the same account twice; the
     * adapter reads the same map to draw checkbox states.
     */
    private Map<Long, UserInfo> selectedUsers;
    /**
     * The last account followUser was called for in submitFollow; the handler leaves the screen
     * only when a reply for this id arrives.
     */
    private UserInfo selectedUser;

    /**
     * Set in initData so the first onResume starts one refresh after the views exist; later
     * resumes skip it.
     */
    private boolean pendingRefresh;
    /**
     * Makes preselection happen only on the first reset load, so a later pull-down never re-adds
     * choices the user cleared.
     */
    private boolean firstLoad;
    private FriendAccountManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_comer_recommend_account);

        dataManager = FriendAccountManager.getInstance();
        // Paired with removeListener in onDestroy; messageHandler is a field, so it is already
        // built when this runs.
        dataManager.addListener(messageHandler);

        // Must come before initViews, which hands the adapter created in initData to the list.
        initData();

        initViews();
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
    public void onBackPressed() {
        // super is not called, so back never closes the screen by itself; it goes through the same
        // selection check as the complete button.
        submitFollow();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_new_commer_recom_account_complete_btn:
            submitFollow();
            break;

        default:
            break;
        }
    }

    private void initData() {
        pendingRefresh = true;
        firstLoad = true;
        userList = new ArrayList<UserInfo>();
        selectedUsers = new HashMap<Long, UserInfo>();
        adapter = new RecommendAccountAdapter(this, userList, selectedUsers);
    }

    private void initViews() {
        refreshListView = (PullToRefreshListView)findViewById(R.id.new_commer_recom_account_refresh_list);
        RefreshLabelHelper.setPullDownLabels(refreshListView, this);
        RefreshLabelHelper.setPullUpLabels(refreshListView, this);
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(this);

        listView = refreshListView.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.tv_new_commer_recom_account_complete_btn).setOnClickListener(this);
    }

    private void openLoggedActivity() {
        Intent intent = new Intent(this, NewCommerLoggedActivity.class);
        startActivity(intent);
        finish();
    }

    private void submitFollow() {
        // The required count is capped by what is listed: 10 users need 3 selections, 2 users need
        // 2, and an empty list needs none. With no selections at all the screen moves on without
        // following.
        int tips = Math.min(3, userList.size());

        if (tips > 0 && selectedUsers.size() < tips) {
            ToastUtils.showToast(String.format(getString(R.string.alert_info_new_commer_follow_recom_account), tips));
        } else {
            if (selectedUsers.size() > 0) {
                showLoading();

                // Every selected account is followed; after the loop selectedUser is whichever
                // entry the HashMap returned last, and only the reply for that one ends the
                // screen.
                for (UserInfo userInfo : selectedUsers.values()) {
                    selectedUser = userInfo;
                    dataManager.followUser(userInfo, false);
                }
            } else {
                openLoggedActivity();
            }
        }
    }

    private Long getLastUserId() {
        // Serves as the paging cursor; loadUsers passes null itself when reset is true instead of
        // calling this.
        return userList.isEmpty() ? null : userList.get(userList.size() - 1).getUserId();
    }

    /**
     * reset clears userList before adding and may preselect; refresh means a pull indicator is
     * showing and must be completed on every path that ends here.
     */
    private void loadUsers(final boolean reset, final boolean refresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread and asks for at most 20 accounts after the last shown
                // user id.
                final List<UserInfo> users = dataManager.getAccounts(reset ? null : getLastUserId(), 20);

                // A paging request that returned nothing asks the manager to load more; only when
                // that call returns false is the refresh finished here, otherwise the indicator
                // stays open.
                if (!reset && (users == null || users.isEmpty())) {
                    if (!dataManager.loadMoreRecommendOfficialAccounts(false)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateRefreshMode();

                                if (refresh)
                                    refreshListView.onRefreshComplete();
                            }
                        });
                    }
                } else {
                    // List changes are posted to the UI thread because the adapter reads userList
                    // while drawing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (reset) {
                                userList.clear();

                                if (firstLoad) {
                                    firstLoad = false;

                                    // Preselects the first min(3, n) accounts of the first load:
                                    // with 5 accounts the first 3 are put into selectedUsers, with
                                    // 2 accounts both are.
                                    if (users != null && !users.isEmpty()) {
                                        int tips = Math.min(3, users.size());
                                        int count = 0;
                                        for (UserInfo userInfo : users) {
                                            if (count < tips) {
                                                selectedUsers.put(userInfo.getUserId(), userInfo);
                                                count++;
                                            } else {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // On reset this refills the just-cleared list; on paging it appends
                            // after the current last user.
                            if (users != null && !users.isEmpty()) {
                                userList.addAll(users);
                            }

                            adapter.notifyDataSetChanged();

                            updateRefreshMode();

                            if (refresh)
                                refreshListView.onRefreshComplete();
                        }
                    });
                }
            }
        }).start();
    }

    private void updateRefreshMode() {
        // Posted with a 100 ms delay on messageHandler; BOTH adds pull-up paging while the manager
        // reports more accounts after the last id, otherwise only pull-down remains.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dataManager.hasMoreAccounts(getLastUserId())) {
                    refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ids come from the adapter as the row position, or -1 for the placeholder row, so this
        // ignores taps on the placeholder.
        if (id < 0 || id >= userList.size())
            return;

        UserInfo user = userList.get((int)id);

        // A tap toggles the account in or out of selectedUsers by user id.
        if (selectedUsers.containsKey(user.getUserId())) {
            selectedUsers.remove(user.getUserId());
        } else {
            selectedUsers.put(user.getUserId(), user);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Nothing is loaded here directly; the list changes only when the handler later gets
        // message 800011.
        dataManager.loadMoreRecommendOfficialAccounts(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadUsers(false, true);
    }

    /**
     * Draws user rows with a checkbox taken from the shared selection map, and one transparent
     * 1-pixel row when there are no users.
     */
    private class RecommendAccountAdapter extends BaseAdapter {

        private List<UserInfo> users;
        private Map<Long, UserInfo> selectedUsers;
        private View emptyView;
        private Context context;

        public RecommendAccountAdapter(Context context, List<UserInfo> users, Map<Long, UserInfo> selectedUsers) {
            this.context = context;
            this.users = users;
            this.selectedUsers = selectedUsers;

            emptyView = new View(context);
            emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
            emptyView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, the placeholder.
            return users.isEmpty() ? 1 : users.size();
        }

        @Override
        public Object getItem(int position) {
            return position < users.size() ? users.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position < users.size() ? position : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 is AdapterView's ignored view type, so the placeholder is never recycled into
            // user rows.
            return position < users.size() ? 0 : -1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == -1) {
                // The same single placeholder instance is returned every time.
                return emptyView;
            }

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_recommend_new_comer_list_item_view, null);
                convertView.setTag(holder);

                holder.icon = (CircleImageView)convertView.findViewById(R.id.recom_new_comer_account_icon);
                holder.nameText = (TextView)convertView.findViewById(R.id.recom_new_comer_account_name);
                holder.infoText = (TextView)convertView.findViewById(R.id.recom_new_comer_account_info);
                holder.checkBox = (ImageView)convertView.findViewById(R.id.recom_new_comer_account_checkbox);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            UserInfo user = users.get(position);
            // The icon's tag holds the avatar URL it last started loading; a load is cancelled and
            // restarted only when a recycled row shows a different URL, compared without case.
            String tag = (String)holder.icon.getTag();
            String avatar = user.getThumbnailUrl();

            if (tag == null || !tag.equalsIgnoreCase(avatar)) {
                ImageLoader.getInstance().cancelDisplayTask(holder.icon);
                ImageLoader.getInstance().displayImage(avatar, holder.icon, ImageLoaderConfig.userAvatarOptions);
                holder.icon.setTag(avatar);
            }

            holder.nameText.setText(user.getDisplayName());
            holder.infoText.setText(user.getAccountInfo());
            // The checkbox state is recomputed on every bind, since rows are recycled across
            // users.
            holder.checkBox.setSelected(selectedUsers.containsKey(user.getUserId()));

            return convertView;
        }

        private class ViewHolder {
            CircleImageView icon;
            TextView nameText;
            TextView infoText;
            ImageView checkBox;
        }
    }

    /**
     * Created with the activity on the main thread, so manager messages and the delayed mode
     * updates run on the UI thread.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 800005:
                //  用户关注响应
                if (msg.obj instanceof UserInfo) {
                    // Only the reply for selectedUser refreshes the home page and leaves; replies
                    // for the other followed accounts are ignored.
                    if (((UserInfo)msg.obj).getUserId() == selectedUser.getUserId()) {
                        PublishManager.getInstance().refreshHomePage();
                        dismissLoading();
                        openLoggedActivity();
                    }
                }

                break;

            case 800006:
                if (msg.obj instanceof Bundle) {
                    // The user comes from the Bundle under "user_info"; a match ends loading and
                    // leaves without refreshing the home page.
                    UserInfo userInfo = (UserInfo)((Bundle)msg.obj).getSerializable("user_info");
                    if (userInfo.getUserId() == selectedUser.getUserId()) {
                        dismissLoading();

                        openLoggedActivity();
                    }
                }

                break;

            case 800011:
                if (msg.obj instanceof Boolean) {
                    // The Boolean becomes loadUsers' reset flag, and refresh is true so the pull
                    // indicator is completed.
                    loadUsers(((Boolean)msg.obj).booleanValue(), true);
                }
                break;

            case 800012:
                if (msg.obj instanceof Integer) {
                    // Ends any running pull indicator.
                    refreshListView.onRefreshComplete();

                    if (NetworkUtils.isNetworkConnected(getBaseContext())) {
                        ToastUtils.showToast(R.string.common_no_internet);
                    }
                }
                break;

            default:
                break;
            }
        }
    };
}
