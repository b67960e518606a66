/*
 * Lists the applications made to one published activity, page by page, in a pull-to-refresh list.
 * Pulling down asks PublishManager for the first page, and pulling up asks for the page named by
 * nextPage. Results come back to managerHandler, which keeps a running cachedList and copies it
 * into the adapter's remindList. Tapping a row opens either the activity itself or the application
 * detail screen. The adapter's approve button sends an approval that, on success, reloads the
 * first page.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.model.response.ActivityRemindInfo;
import com.sysato.me.model.response.ActivityRemindRespones;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.ui.adapter.ActivityRemindAdapter;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;

public class ActivityApplyListActivity extends WZActivity implements
    AdapterView.OnItemClickListener,
    PullToRefreshBase.OnRefreshListener2<ListView>,
    ActivityRemindAdapter.ApplyClickListener {

    /**
     * The activity whose applications are listed. It is restored from saved state and used to
     * filter result messages by id.
     */
    private PublishInfo publish;
    /**
     * Paging cursor from the last loaded response; an empty value means there are no more pages.
     */
    private String nextPage;

    private ListView listView;
    private PullToRefreshListView refreshListView;
    private ActivityRemindAdapter adapter;

    private PublishManager applyManager;

    /**
     * remindList backs the adapter.
     */
    private ArrayList<ActivityRemindInfo> remindList = new ArrayList<ActivityRemindInfo>();
    /**
     * cachedList collects loaded pages and is copied into remindList after each result.
     */
    private ArrayList<ActivityRemindInfo> cachedList = new ArrayList<ActivityRemindInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_apply_list);
        applyManager = PublishManager.getInstance();
        // Registered here and removed in onDestroy, so result messages reach this screen only
        // while it exists.
        applyManager.addListener(managerHandler);

        if (savedInstanceState == null) {
            publish = (PublishInfo)getIntent().getSerializableExtra("activity_info");
        } else {
            publish = (PublishInfo)savedInstanceState.getSerializable("activity_info");
        }

        if (publish == null) {
            finish();
        } else {
            clearLoadingState();
            initAdapter();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("activity_info", publish);
    }

    @Override protected void onDestroy() {
        applyManager.removeListener(managerHandler);
        super.onDestroy();
    }

    private void clearLoadingState() {
        ((Button)findViewById(R.id.activity_apply_list_back_btn)).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }

                });
        refreshListView = (PullToRefreshListView)findViewById(R.id.activity_apply_list_pull_refresh_list);
        // Starts with pull-down only; pull-up is enabled once a response reports a next page.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshListView.setOnRefreshListener(this);
        RefreshLabelHelper.setPullDownLabels(refreshListView, this);
        RefreshLabelHelper.setPullUpLabels(refreshListView, this);
        listView = refreshListView.getRefreshableView();
        listView.setOnItemClickListener(this);
    }

    private void initAdapter() {
        adapter = new ActivityRemindAdapter(this, this, remindList);
        listView.setAdapter(adapter);
        // The adapter is set before the first refresh so results have a list to fill.
        PullToRefreshHelper.startRefresh(refreshListView, this);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A null cursor requests the first page.
        applyManager.getApplyMembersPage(publish, null);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        applyManager.getApplyMembersPage(publish, nextPage);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Uses the row id, not the position, as the index into remindList, and skips the tap
        // unless the id is within range.
        if (id >= 0 && remindList != null && remindList.size() > id) {
            ActivityRemindInfo info = remindList.get((int)id);

            if (info != null) {

                ActivityRemind remind = new ActivityRemind(remindList.get((int)id));

                // apply status 0: no application needed, open the activity itself
                if (remind.getActivity().getActivityInfo().getApplyStatus() == 0) {
                    Intent intent = new Intent(this, PublishDetailActivity.class);
                    intent.putExtra("publish_info", remind.getActivity());
                    startActivity(intent);
                } else {
                    // Passed under the key that ActivityApplyDetailActivity reads in onCreate.
                    Intent intent = new Intent(this, ActivityApplyDetailActivity.class);
                    intent.putExtra("activity_remind_info", remind);
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * Called from the adapter. Loading shows until 300046 reloads the first page or 300047 reports
     * an error.
     */
    @Override public void onApplyClick(ActivityRemind apply) {
        showLoading();
        applyManager.approveActivityAlert(apply.getId());
    }

    private Handler managerHandler = new Handler() {
        @Override public void handleMessage(Message msg) {

            switch (msg.what) {

                case 300046: // approve succeeded
                    dismissLoading();
                    applyManager.getApplyMembersPage(publish, null);
                    break;

                case 300047: // approve failed
                    if (msg.obj instanceof Bundle) {
                        Bundle errorBundle = (Bundle)msg.obj;
                        dismissLoading();

                        int error = errorBundle.getInt("publish_error");
                        if (error == 20000001) { // no network
                            ToastUtils.showToast(R.string.common_no_internet);
                        }
                    }

                    break;

                case 300052: // apply members loaded
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        PublishInfo apply = (PublishInfo)bundle.getSerializable("publish");
                        // Results for other activities are ignored; the stored PublishInfo id
                        // decides which list a result belongs to.
                        if (publish.getId() != apply.getId()) {
                            break;
                        }
                        refreshListView.onRefreshComplete();

                        ActivityRemindRespones response = (ActivityRemindRespones)bundle.get("activity_member_response");
                        ArrayList<ActivityRemindInfo> infos = response.getData();
                        nextPage = response.getPage().getNext();
                        // A refresh result, the default when the flag is absent, discards earlier
                        // pages; otherwise the new page is appended. For example, a first page of
                        // 20 followed by a second of 15 gives 35 rows, and a later pull-down
                        // resets the list to the new first page.
                        boolean refresh = bundle.getBoolean("activity_member_refresh", true);
                        if (refresh) {
                            cachedList.clear();
                        }
                        if (infos != null && !infos.isEmpty()) {
                            cachedList.addAll(infos);
                        }
                        remindList.clear();
                        remindList.addAll(cachedList);
                        adapter.notifyDataSetChanged();

                        // Pull-up is offered only while the response names a next page; with an
                        // empty cursor, the list falls back to pull-down only.
                        if (TextUtils.isEmpty(nextPage)) {
                            refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }

                    break;

                case 300053: // loading apply members failed
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        PublishInfo apply = (PublishInfo)bundle.getSerializable("publish");
                        // Uses the same id filter as the success case. The refresh animation is
                        // stopped, and only the no-network code gives a toast.
                        if (publish.getId() != apply.getId()) {
                            break;
                        }
                        refreshListView.onRefreshComplete();

                        int error = bundle.getInt("publish_error");
                        if (error == 20000001) {
                            ToastUtils.showToast(R.string.common_no_internet);
                        }
                    }
                    break;

                default:
                    return;
            }
        }
    };
}
