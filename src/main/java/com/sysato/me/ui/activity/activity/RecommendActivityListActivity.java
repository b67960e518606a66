/*
 * Shows a paged list of recommended PublishInfo entries with pull-down refresh and, while more
 * data exists, pull-up loading. All data comes from the PublishManager singleton: loadActivities
 * reads a page of 10 on a background thread using the last shown id as endId, then replaces or
 * extends publishInfos on the UI thread. A pull-down only asks the manager to reload, and the
 * outcome arrives in messageHandler, which calls loadActivities with the refresh flag carried in
 * the message. After each update, updateRefreshMode enables pull-up only while the manager reports
 * more entries after the last id.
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
import com.sysato.me.ui.view.listitemview.ActivityListItemView;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class RecommendActivityListActivity extends WZActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private static final String logTag = RecommendActivityListActivity.class.getSimpleName();
    private PullToRefreshListView pullRefreshList;
    private ListView listView;
    private RecommendAdapter adapter;


    /**
     * The same list object the adapter reads, so changing it and calling notifyDataSetChanged is
     * enough to redraw; it is cleared and extended only inside runOnUiThread.
     */
    private List<PublishInfo> publishInfos;
    private PublishManager activityManager;

    /**
     * Lets the initial load run on the first onResume only; later resumes keep the list as it is.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityManager = PublishManager.getInstance();
        // Registered before any load starts so manager messages reach messageHandler; onDestroy
        // removes it again.
        this.activityManager.addListener(this.messageHandler);

        this.setContentView(R.layout.activity_activity_list);

        // The adapter has to exist before initViews attaches it to the list view.
        this.clearLoadingState();
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;

            // 首次显示时，如数据已过期则显示加载状态
            if (this.activityManager.isRecommendExpired()) {
                // Shows the refreshing state when stored data is expired; loadActivities(false)
                // still runs right away to show what getRecommendList returns now.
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
        this.adapter = new RecommendAdapter(RecommendActivityListActivity.this, this.publishInfos,
                this.getResources().getDimensionPixelSize(R.dimen.list_item_top_bottom_padding));
    }

    private void initViews() {
        this.findViewById(R.id.activity_list_back_btn).setOnClickListener(this);

        // 设置标题
        TextView tv = (TextView) this.findViewById(R.id.activity_list_title_tv);
        tv.setText(R.string.home_recommend_activity);

        // 设置列表信息
        this.pullRefreshList = (PullToRefreshListView) this.findViewById(R.id.activity_list_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(this.pullRefreshList, this);
        RefreshLabelHelper.setPullUpLabels(this.pullRefreshList, this);
        this.pullRefreshList.setOnRefreshListener(this);
        // Starts with pull-down only; updateRefreshMode turns on pull-up once more entries are
        // reported.
        this.pullRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        this.listView = this.pullRefreshList.getRefreshableView();
        this.listView.setAdapter(this.adapter);
        this.listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }


    /**
     * Returns the id of the last shown entry, or null for an empty list, and serves as the paging
     * cursor.
     */
    private Long getLastActivityId() {
        if (this.publishInfos.isEmpty()) return null;
        return this.publishInfos.get(this.publishInfos.size() - 1).getId();
    }


    private void loadActivities(final boolean refresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A refresh passes null as endId so paging starts over; a plain load passes the
                // last shown id, or null while the list is empty, asking for 10 entries.
                final List<PublishInfo> activities = activityManager.getRecommendList(
                        refresh ? null : getLastActivityId(), 10);

                // Results go to the UI thread when this is a refresh, which must clear the list
                // even if the page is empty, or when the page holds entries.
                if (refresh || (null != activities && !activities.isEmpty())) {
                    RecommendActivityListActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pullRefreshList.onRefreshComplete();

                            if (refresh) {
                                // A refresh replaces the list contents, while a plain load appends
                                // the new page after the existing entries.
                                publishInfos.clear();
                            }

                            if (null != activities && !activities.isEmpty()) {
                                publishInfos.addAll(activities);
                            }

                            adapter.notifyDataSetChanged();
                            // The mode is checked again after every change, since the last id may
                            // have moved.
                            updateRefreshMode();
                        }
                    });
                } else {
                    // 没有新获取的内容，但不是明确的刷新，则尝试获取新内容
                    if (!activityManager.loadRecommendList(false)) {
                        // When loadRecommendList(false) returns true nothing happens here and the
                        // list stays in refreshing state until messageHandler handles 300060 or
                        // 300061; a false result ends it at once.
                        RecommendActivityListActivity.this.runOnUiThread(new Runnable() {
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
        // Runs 100 ms later through messageHandler, after the list update in this pass has been
        // applied.
        this.messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // BOTH adds pull-up loading; PULL_FROM_START removes it when hasMoreRecommend
                // reports nothing after the last id.
                if (activityManager.hasMoreRecommend(getLastActivityId())) {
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
        // Only asks the manager to reload; the list itself changes later, when messageHandler
        // receives 300060 and calls loadActivities.
        this.activityManager.loadRecommendList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
        LogManager.debug(logTag, "onPullUpToRefresh");
        this.loadActivities(false);
    }

    /**
     * Receives PublishManager messages: 300060 reloads the list with msg.obj unboxed as the
     * refresh flag, and 300061 ends the refreshing state, showing the no-internet toast when
     * msg.obj is the error code 20000001.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 300060: {
                    LogManager.debug(logTag, "GET_RECOMMEND_ACTIVITY_LIST_SUCCESS");
                    loadActivities((Boolean) msg.obj);
                    break;
                }
                case 300061: {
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
     * Draws a single 1-pixel-high transparent placeholder row while items is empty and one
     * ActivityListItemView per entry otherwise; items is the same list as publishInfos.
     */
    private class RecommendAdapter extends BaseAdapter {
        private List<PublishInfo> items;
        private Context context;
        private int bottomPadding;
        private View emptyView;

        public RecommendAdapter(Context context, List<PublishInfo> items, int bottomPadding) {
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
            // An empty list still reports one row so the placeholder is drawn; three entries give
            // three rows.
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
            // Type 1 marks the placeholder and type 0 an entry row, so a recycled placeholder is
            // never cast to ActivityListItemView.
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
                ActivityListItemView itemView = null;
                if (view == null) {
                    itemView = new ActivityListItemView(this.context);
                    // Padding is applied only when a row is created; recycled rows keep what they
                    // already have.
                    itemView.setPadding(0, 0, 0, this.bottomPadding);
                    ret = itemView;
                } else {
                    itemView = (ActivityListItemView) view;
                    ret = itemView;
                }
                // A position outside items binds null instead of throwing.
                itemView.bindData(i < this.items.size() ? this.items.get(i) : null, i);
            }
            return ret;
        }

    }
}
