/*
 * Shows activities that friends joined, paging through PublishManager's cached list ten at a time.
 * loadActivities reads a page on a worker thread and, when the cache has nothing new, asks the
 * manager to fetch more. The manager reports back through messageHandler, which re-enters
 * loadActivities with the refresh flag it carries. Pull-down asks for a reload from the start and
 * pull-up reads the next page. updateRefreshMode enables pull-up only while the manager reports
 * more items after the last shown id.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.listitemview.ActivityListItemView;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友参加的活动，每次 10 条：下拉从头重新加载，上拉接着加载（还有更多时才可上拉）
 */
public class FriendJoinedActivityListActivity extends WZActivity implements View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView pullRefreshList;
    /**
     * Backing list of the adapter; it is cleared or extended only inside runOnUiThread, each time
     * followed by notifyDataSetChanged.
     */
    private final List<PublishInfo> publishInfos = new ArrayList<PublishInfo>();
    private ActivityAdapter adapter;
    private PublishManager activityManager;
    /**
     * Makes the first load happen on the first onResume only, so returning from another screen
     * keeps the current list.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityManager = PublishManager.getInstance();
        // Registered before any load so replies to requests started from this page are received;
        // removed again in onDestroy.
        activityManager.addListener(messageHandler);
        setContentView(R.layout.activity_activity_list);

        findViewById(R.id.activity_list_back_btn).setOnClickListener(this);
        ((TextView) findViewById(R.id.activity_list_title_tv)).setText(R.string.home_friend_joined_activity);

        adapter = new ActivityAdapter(this);
        pullRefreshList = (PullToRefreshListView) findViewById(R.id.activity_list_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(pullRefreshList, this);
        RefreshLabelHelper.setPullUpLabels(pullRefreshList, this);
        pullRefreshList.setOnRefreshListener(this);
        // Pull-up stays off until updateRefreshMode learns that more items exist.
        pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullRefreshList.getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // When the manager reports the list expired, the refresh indicator is shown before the
            // cached page is read.
            if (activityManager.isFriendJoinedExpired()) {
                pullRefreshList.setRefreshing(true);
            }
            loadActivities(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Without removal the singleton manager would keep this handler, and through it the
        // finished activity.
        activityManager.removeListener(messageHandler);
        super.onDestroy();
    }

    private Long getLastActivityId() {
        // Null when nothing is shown, which makes the manager read from the start.
        return publishInfos.isEmpty() ? null : publishInfos.get(publishInfos.size() - 1).getId();
    }

    /** 先从已缓存的列表取；不是刷新又取不到时，向服务器要下一页 */
    private void loadActivities(final boolean refresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A refresh always starts from the top with a null id; otherwise the page begins
                // after the last shown item.
                final List<PublishInfo> activities = activityManager.getFriendJoinedList(
                        refresh ? null : getLastActivityId(), 10);
                // A refresh replaces the list even when the page is empty or null, so a reload
                // that returns nothing clears the screen; a non-refresh with no items falls
                // through to fetching.
                if (refresh || (activities != null && !activities.isEmpty())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullRefreshList.onRefreshComplete();
                            if (refresh) {
                                publishInfos.clear();
                            }
                            if (activities != null) {
                                publishInfos.addAll(activities);
                            }
                            adapter.notifyDataSetChanged();
                            updateRefreshMode();
                        }
                    });
                } else if (!activityManager.loadFriendJoinedList(false)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullRefreshList.onRefreshComplete();
                            updateRefreshMode();
                        }
                    });
                }
            }
        }).start();
    }

    private void updateRefreshMode() {
        // Example: if the manager still has items after the last shown id, mode BOTH allows
        // pull-up; otherwise only pull-down remains.
        pullRefreshList.setMode(activityManager.hasMoreFriendJoined(getLastActivityId())
                ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_list_back_btn) {
            finish();
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The list is not touched here; the reload's reply reaches messageHandler, which then
        // calls loadActivities.
        activityManager.loadFriendJoinedList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadActivities(false);
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 300058:
                    // 加载成功，obj 为是否从头加载
                    loadActivities((Boolean) msg.obj);
                    break;
                case 300059:
                    pullRefreshList.onRefreshComplete();
                    // Only this specific error code shows the no-internet toast; any other failure
                    // just stops the indicator.
                    if (msg.obj instanceof Integer && (Integer) msg.obj == 20000001) {
                        ToastUtils.showToast(R.string.common_no_internet);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class ActivityAdapter extends BaseAdapter {
        private final Context context;

        ActivityAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return publishInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return publishInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given one; every row, new or reused, is filled by
            // bindData from the item at its position.
            ActivityListItemView itemView = convertView != null ? (ActivityListItemView) convertView
                    : new ActivityListItemView(context);
            itemView.bindData(publishInfos.get(position), position);
            return itemView;
        }
    }
}
