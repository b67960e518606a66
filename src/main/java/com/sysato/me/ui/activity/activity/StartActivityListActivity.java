/*
 * Shows a paged list of started PublishInfo entries, refreshed by pulling down and, while more
 * remain, extended by pulling up. Every page comes from the PublishManager singleton:
 * loadActivities reads up to 10 entries on a background thread, keyed by the last shown id, and
 * applies them to publishInfos on the UI thread. A pull-down only triggers loadPublishList(true);
 * the manager's reply reaches messageHandler, which runs loadActivities with the refresh flag from
 * the message. Each update ends with updateRefreshMode, which allows pull-up only while
 * hasMorePublish reports entries after the last id.
 */
package com.sysato.me.ui.activity.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.StartActivityView;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class StartActivityListActivity extends WZActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String logTag = StartActivityListActivity.class.getSimpleName();
    private PullToRefreshListView pullRefreshList;
    private ListView listView;
    private StartAdapter adapter;


    /**
     * Backing list shared with the adapter; clear and addAll on it happen only inside
     * runOnUiThread, followed by notifyDataSetChanged.
     */
    private List<PublishInfo> publishInfos;
    private PublishManager activityManager;

    /**
     * Makes only the first onResume start a load, so coming back to the screen keeps the current
     * list.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityManager = PublishManager.getInstance();
        // The handler is registered before the first load so manager replies can reach it;
        // onDestroy unregisters it.
        this.activityManager.addListener(this.messageHandler);

        this.setContentView(R.layout.activity_activity_list);

        // Builds the list and adapter first, because initViews sets that adapter on the list view.
        this.clearLoadingState();
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;

            // 首次显示时，如数据已过期则显示加载状态
            if (this.activityManager.isPublishListExpired()) {
                // Expired data shows the refreshing state, but loadActivities(false) still runs at
                // once with what getPublishList returns now.
                pullRefreshList.setRefreshing(true);
            }

            this.loadActivities(false);
        }
    }

    @Override
    protected void onDestroy() {
        this.activityManager.removeListener(this.messageHandler);
        super.onDestroy();
    }

    private void clearLoadingState() {
        this.publishInfos = new ArrayList<PublishInfo>();
        this.adapter = new StartAdapter(StartActivityListActivity.this, this.publishInfos,
                this.getResources().getDimensionPixelSize(R.dimen.list_item_top_bottom_padding));
    }

    private void initViews() {
        this.findViewById(R.id.activity_list_back_btn).setOnClickListener(this);

        // 设置标题
        TextView tv = (TextView) this.findViewById(R.id.activity_list_title_tv);
        tv.setText(R.string.home_start_activity_item_title);

        // 设置列表信息
        this.pullRefreshList = (PullToRefreshListView) this.findViewById(R.id.activity_list_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(this.pullRefreshList, this);
        RefreshLabelHelper.setPullUpLabels(this.pullRefreshList, this);
        this.pullRefreshList.setOnRefreshListener(this);
        // Pull-up stays off until updateRefreshMode finds more entries to load.
        this.pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        this.listView = this.pullRefreshList.getRefreshableView();
        this.listView.setAdapter(this.adapter);
        this.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }


    /**
     * Paging cursor: the id of the last entry in publishInfos, or null when nothing is shown.
     */
    private Long getLastActivityId() {
        if (this.publishInfos.isEmpty()) return null;
        return this.publishInfos.get(this.publishInfos.size() - 1).getId();
    }


    private void loadActivities(final boolean refresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // On refresh endId is null so reading starts from the beginning; otherwise it is
                // the last shown id, and the page size is 10.
                final List<PublishInfo> activities = activityManager.getPublishList(
                        refresh ? null : getLastActivityId(), 10);

                // A refresh always goes to the UI thread, since it must clear the list even with
                // an empty page; a plain load goes there only with a non-empty page.
                if (refresh || (null != activities && !activities.isEmpty())) {
                    StartActivityListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            pullRefreshList.onRefreshComplete();

                            if (refresh) {
                                // The old entries are dropped only for a refresh; a plain load
                                // keeps them and appends the new page.
                                publishInfos.clear();
                            }

                            if (null != activities && !activities.isEmpty()) {
                                publishInfos.addAll(activities);
                            }

                            adapter.notifyDataSetChanged();
                            // Re-checks pull-up after every change, since the last id may be
                            // different now.
                            updateRefreshMode();
                        }
                    });
                } else {
                    // 没有新获取的内容，但不是明确的刷新，则尝试获取新内容
                    if (!activityManager.loadPublishList(false)) {
                        // A false result from loadPublishList(false) ends the refreshing state
                        // here; a true result leaves it running until messageHandler handles
                        // 300056 or 300057.
                        StartActivityListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pullRefreshList.onRefreshComplete();
                                updateRefreshMode(); // 继续检查刷新模式是否需要更新
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void updateRefreshMode() {
        // Deferred by 100 ms and run through messageHandler, after this update to publishInfos has
        // been applied.
        this.messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // BOTH allows pull-up loading; with nothing after the last id the list falls back
                // to PULL_FROM_START.
                if (activityManager.hasMorePublish(getLastActivityId())) {
                    pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_list_back_btn: {
                this.finish();
                break;
            }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        LogManager.debug(logTag, "onPullDownToRefresh");
        // Only starts a reload in the manager; publishInfos changes later, when 300056 reaches
        // messageHandler.
        this.activityManager.loadPublishList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        LogManager.debug(logTag, "onPullUpToRefresh");
        this.loadActivities(false);
    }

    /**
     * Handles PublishManager messages: 300056 calls loadActivities with msg.obj unboxed as the
     * refresh flag, and 300057 ends the refreshing state and shows the no-internet toast when
     * msg.obj is the error code 20000001.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 300056: {
                    LogManager.debug(logTag, "GET_START_ACTIVITY_LIST_SUCCESS");
                    loadActivities((Boolean) msg.obj);
                    break;
                }
                case 300057: {
                    pullRefreshList.onRefreshComplete();

                    if (msg.obj instanceof Integer) {
                        int errorCode = (Integer) msg.obj;
                        if (errorCode == 20000001) {
                            ToastUtils.showToast(R.string.common_no_internet);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };


    /**
     * Shows one 1-pixel transparent placeholder while items is empty and a StartActivityView per
     * entry otherwise; items is the same list as publishInfos.
     */
    private class StartAdapter extends BaseAdapter {
        private List<PublishInfo> items;
        private Context context;
        private int bottomPadding;
        private View emptyView;

        public StartAdapter(Context context, List<PublishInfo> items, int bottomPadding) {
            super();
            this.items = items;
            this.context = context;
            this.bottomPadding = bottomPadding;
            this.emptyView = new View(this.context);
            this.emptyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            this.emptyView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public int getCount() {
            // Never reports zero rows: an empty list gives one placeholder row, while two entries
            // give two rows.
            return this.items.isEmpty() ? 1 : this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return i < this.items.size() ? this.items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i < this.items.size() ? i : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Two types keep the placeholder and entry rows apart, so the cast to
            // StartActivityView only ever sees entry rows.
            return this.items.isEmpty() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View ret;
            if (this.getItemViewType(i) == 1) {
                ret = this.emptyView;
            } else {
                StartActivityView itemView = null;
                if (view == null) {
                    itemView = new StartActivityView(this.context);
                    // The bottom padding is set once at creation and carried by the view through
                    // reuse.
                    itemView.setPadding(0, 0, 0, this.bottomPadding);
                    ret = itemView;
                } else {
                    itemView = (StartActivityView) view;
                    ret = itemView;
                }
                // A position outside items passes null to setActivityInfo.
                itemView.setActivityInfo(i < this.items.size() ? this.items.get(i) : null);
            }
            return ret;
        }

    }
}
