/*
 * Shows the members who joined a published activity in a pull-to-refresh list with a search box in
 * the header, and lets the activity's author export the list or open member management.
 * PublishManager is the data source: pull gestures ask it to load, it reports back through
 * MemberHandler messages, and loadMembers then reads its stored members on a worker thread. The
 * results are applied on the UI thread to allMembers and to the filtered displayedMembers that the
 * adapter shows. initViews must run before clearLoadingState, which needs navBar and listView, and
 * the first load is started from onResume through pendingRefresh. An export requested while a
 * detail load is in progress is deferred through exportPending until the next load or error
 * message arrives.
 */
package com.sysato.me.ui.activity.log;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.sysato.me.account.AccountManager;
import com.sysato.me.activity.export.ActivityMemberExporter;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.AppUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.adapter.ActivityMemberAdapter;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.activity.activity.ActivityEnrollInfoActivity;
import com.sysato.me.ui.activity.activity.ActivityMemberManagementActivity;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityJoinedMemberListActivity extends WZActivity implements OnClickListener, OnItemClickListener, OnRefreshListener2<ListView> {

    private NavBarView navBar;
    private PullToRefreshListView pullToRefreshListView;

    private ListView listView;
    private EditText searchEditText;
    private View clearSearchButton;
    /**
     * Shared by both action sheets; it dispatches on the item id rather than the position, because
     * the two sheets hold different items.
     */
    private ActionSheet.ActionSheetListener actionSheetListener;

    private ActivityMemberAdapter memberAdapter;

    private PublishInfo publishInfo;
    /**
     * Set by clearLoadingState and consumed by the next onResume, so the initial load happens once
     * and not on every return to this screen.
     */
    private boolean pendingRefresh;
    /**
     * True only between starting a detail load for export and the load or error message that
     * follows; both paths clear it and dismiss the loading indicator.
     */
    private boolean exportPending;

    /**
     * Every member last read from PublishManager; export and the search filter both read from this
     * list.
     */
    private ArrayList<ActivityMemberInfo> allMembers;
    /**
     * The list the adapter was built on, so it is only ever cleared and refilled in place, never
     * replaced.
     */
    private ArrayList<ActivityMemberInfo> displayedMembers;

    private PublishManager dataManager;
    private MemberHandler publishHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the activity and the action sheets it
        // shows are built with the ActionSheet style.
        setTheme(R.style.ActionSheetStyleIOS7);
        super.onCreate(savedInstanceState);

        dataManager = PublishManager.getInstance();
        publishHandler = new MemberHandler();
        // Registered before anything can fail; onDestroy removes it, which also covers the early
        // finish() below.
        dataManager.addListener(publishHandler);

        this.setContentView(R.layout.activity_signup_member_list);

        Bundle bundle = getIntent().getExtras();
        // An extras bundle without "activity_info" ends the screen here, before views or loading
        // are set up.
        if (bundle != null) {
            publishInfo = (PublishInfo) bundle.getSerializable("activity_info");
            if (publishInfo == null) {
                finish();

                return;
            }
        }

        initViews();
        clearLoadingState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared first so later resumes do not reload. loadMembers(false) does not
        // complete the refresh spinner started here; loadMembers(true) from MemberHandler or its
        // error branch does.
        if (pendingRefresh) {
            pendingRefresh = false;
            navBar.requestTitleFocus();
            PullToRefreshHelper.startRefresh(pullToRefreshListView, this);
            loadMembers(false);
        }
    }

    @Override
    protected void onDestroy() {
        dataManager.removeListener(publishHandler);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row id is used as an index into displayedMembers. The header search view's id is -1
        // under ListView's header wrapper, so taps on it fall outside this range and are ignored.
        if ((id >= 0) && (id < displayedMembers.size())) {
            ActivityMemberInfo memberInfo = displayedMembers.get((int) id);
            if (memberInfo.userInfo == null) {
                return;
            }

            // Without an enrollment form there is nothing else to show, so every member opens the
            // profile screen.
            if ((publishInfo.getActivityInfo().getEnrollInfos() == null)
                    || publishInfo.getActivityInfo().getEnrollInfos().isEmpty()) {
                openUserInfo(memberInfo.userInfo);

                return;
            }

            UserInfo author = publishInfo.getAuthor();
            long userId = AccountManager.getInstance().getUserId();

            // The enrollment details open only when the viewer is the activity's author and taps
            // someone else; self-taps and non-authors get the profile.
            if ((memberInfo.userInfo.getUserId() == userId) || (author == null) || (author.getUserId() != userId)) {
                openUserInfo(memberInfo.userInfo);

                return;
            }

            Intent intent = new Intent(this, ActivityEnrollInfoActivity.class);
            intent.putExtra("member_info", memberInfo);
            this.startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // Clearing the text fires searchWatcher, which restores the full list and hides this
        // button; clearFocus then requestFocus keeps the cursor in the box.
        case R.id.quick_search_editview_clear: {
            searchEditText.setText("");
            searchEditText.clearFocus();
            searchEditText.requestFocus();
            break;
        }
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // true asks for a load from the start; the outcome comes back as a MemberHandler message,
        // not as a return value.
        dataManager.loadApplyMembers(publishInfo, true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // false continues from what is already loaded; pull-up is only enabled once loadMembers
        // has switched the mode to BOTH.
        dataManager.loadApplyMembers(publishInfo, false);
    }

    /**
     * Resets the screen to an empty list. The title shows the joined count from PublishInfo until
     * the first load replaces it with PublishManager's count.
     */
    private void clearLoadingState() {
        ActivityInfo activityInfo = publishInfo.getActivityInfo();
        if (activityInfo != null) {
            updateTitle(activityInfo.getJoinedCount());
        }

        pendingRefresh = true;
        exportPending = false;

        displayedMembers = new ArrayList<ActivityMemberInfo>();
        allMembers = new ArrayList<ActivityMemberInfo>();
        memberAdapter = new ActivityMemberAdapter(this, displayedMembers);
        // The call button is shown only when the signed-in user is the activity's author.
        memberAdapter.setShowCallButton((publishInfo.getAuthor() != null)
                && (publishInfo.getAuthor().getUserId() == AccountManager.getInstance().getUserId()) ? true : false);
        listView.setAdapter(memberAdapter);

        // One listener serves both sheets. id is the number given to each item: 1 is export in
        // showMoreActions, 2 is management, 3 is send-by-email in showEmailAction.
        actionSheetListener = new ActionSheet.ActionSheetListener() {

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
            }

            @Override
            public void onItemClick(ActionSheet actionSheet, int position, int id) {
                actionSheet.close();

                switch (id) {
                case 1:
                    showEmailAction();
                    break;
                case 2:
                    openManagement();
                    break;
                case 3:
                    // When a load is started, the export runs once the members have been loaded
                    if (dataManager.hasActivityMembers(publishInfo.getId())) {
                        if (dataManager.loadPublishDetailAndUpdate(publishInfo)) {
                            ActivityJoinedMemberListActivity.this.showLoading();
                            // The loading indicator stays up until loadMembers or MemberHandler's
                            // error branch sees exportPending and dismisses it.
                            exportPending = true;
                        } else {
                            exportMembers();
                        }
                    } else {
                        exportMembers();
                    }
                    break;
                }
            }

        };
    }

    private void initViews() {
        navBar = (NavBarView) findViewById(R.id.nbv_activity_joined_member_list);
        // Hidden until loadMembers finds at least one member and the viewer is the author.
        navBar.setRightBtnVisibility(View.GONE);

        navBar.setBackBtnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        navBar.setRightBtnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showMoreActions();
            }
        });

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.rlv_activity_joined_member_list);
        // Only pull-down is allowed at first; loadMembers switches to BOTH once hasActivityMembers
        // reports true.
        pullToRefreshListView.setMode(Mode.PULL_FROM_START);
        pullToRefreshListView.setOnRefreshListener(this);

        RefreshLabelHelper.setPullDownLabels(pullToRefreshListView, this);
        // Pull-up labels are set now as well, because the mode can later become BOTH.
        RefreshLabelHelper.setPullUpLabels(pullToRefreshListView, this);

        listView = pullToRefreshListView.getRefreshableView();
        listView.setOnTouchListener(new OnTouchListener() {

            // Returning false leaves scrolling and item clicks to the list; the touch only hides
            // the keyboard and moves focus to the title.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onListTouched();

                return false;
            }

        });

        // Image loading pauses during both scroll and fling so avatars do not load while the list
        // is moving.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        listView.setOnItemClickListener(this);

        View quickSearchView = LayoutInflater.from(this).inflate(R.layout.layout_list_quick_search_view, null);
        // initViews runs before clearLoadingState sets the adapter, so the header is added before
        // setAdapter, as older Android versions require.
        listView.addHeaderView(quickSearchView);

        searchEditText = (EditText) quickSearchView.findViewById(R.id.quick_search_editview);
        searchEditText.addTextChangedListener(searchWatcher);

        clearSearchButton = quickSearchView.findViewById(R.id.quick_search_editview_clear);
        clearSearchButton.setOnClickListener(this);
    }

    private void updateTitle(int count) {
        ActivityInfo activityInfo = publishInfo.getActivityInfo();
        if (activityInfo == null) {
            return;
        }

        // A maximum of 0 means no limit, and only the count is shown; otherwise the limit title
        // gets both, such as 12 joined of 30.
        if (activityInfo.getMaxCount() == 0) {
            navBar.setTitle(String.format(getString(R.string.activity_max_nolimit_joined_list_title), count));
        } else {
            navBar.setTitle(String.format(
                    getString(R.string.activity_max_limit_joined_list_title, count, activityInfo.getMaxCount())));
        }
    }

    private void onListTouched() {
        hideKeyboard();
        navBar.requestTitleFocus();
    }

    private void openUserInfo(UserInfo userInfo) {
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("user_info", userInfo);
        this.startActivity(intent);
    }

    private void showMoreActions() {
        com.baoyz.actionsheet.ActionSheetItem[] actions;

        // Management is offered only with two or more members; with zero or one, only the export
        // item (id 1) is shown.
        if (allMembers.size() > 1) {
            actions = new com.baoyz.actionsheet.ActionSheetItem[] {
                    new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_member_list_action_export), 1),
                    new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_member_list_action_management), 2) };
        } else {
            actions = new com.baoyz.actionsheet.ActionSheetItem[] { new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_member_list_action_export),
                    1) };
        }

        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel)).setItems(actions).setCancelableOnTouchOutside(true)
                .setListener(actionSheetListener).show();
    }

    private void showEmailAction() {
        com.baoyz.actionsheet.ActionSheetItem[] actions = new com.baoyz.actionsheet.ActionSheetItem[] { new com.baoyz.actionsheet.ActionSheetItem(
                getString(R.string.activity_member_list_send_by_email), 3) };

        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel)).setItems(actions).setCancelableOnTouchOutside(true)
                .setListener(actionSheetListener).show();
    }

    private void openManagement() {
        Intent intent = new Intent(this, ActivityMemberManagementActivity.class);
        intent.putExtra("activity_info", publishInfo);
        // The same PublishInfo is passed on under "activity_info", the key this screen reads in
        // onCreate.
        startActivityForResult(intent, 1);
    }

    /**
     * Called both directly from the sheet and from the deferred path. An empty list gets a toast
     * and no thread.
     */
    private void exportMembers() {
        if (allMembers.isEmpty()) {
            ToastUtils.showToast(R.string.alert_info_activity_memeber_empty);
            return;
        }

        // The file is written on a worker thread; the result is handled back on the UI thread.
        new Thread() {

            @Override
            public void run() {
                ActivityMemberExporter exporter = new ActivityMemberExporter(getBaseContext(), publishInfo);
                final File file = exporter.exportMemberList(allMembers);

                ActivityJoinedMemberListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // dismissLoading runs on every outcome, including the direct path where no
                        // loading was shown.
                        ActivityJoinedMemberListActivity.this.dismissLoading();
                        if (file == null) {
                            ToastUtils.showToast(getString(R.string.activity_member_list_export_failed));
                            return;
                        }

                        ArrayList<Uri> attachments = new ArrayList<Uri>();
                        attachments.add(Uri.fromFile(file));
                        // The exported file is the only attachment, and its name is passed as the
                        // mail's subject argument.
                        AppUtils.sendEmail(getBaseContext(), file.getName(), null, null, null, null, attachments);
                    }
                });
            }
        }.start();
    }

    /**
     * fromTop is true only when a load message from PublishManager triggered the call, and only
     * then is the pull-to-refresh spinner completed.
     */
    private void loadMembers(final boolean fromTop) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Members and count are read off the UI thread; lists and views are only touched
                // inside the runOnUiThread block below.
                final List<ActivityMemberInfo> memberInfos = dataManager.getActivityMembers(publishInfo.getId());
                final int count = dataManager.getActivityMemberCount(publishInfo.getId());

                ActivityJoinedMemberListActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateTitle(count);

                        // allMembers is emptied before refilling, so a reload that returns nothing
                        // leaves an empty list and hides the right button.
                        allMembers.clear();
                        if ((memberInfos == null) || memberInfos.isEmpty()) {
                            navBar.setRightBtnVisibility(View.GONE);
                        } else {
                            allMembers.addAll(memberInfos);

                            if ((publishInfo.getAuthor() != null)
                                    && (publishInfo.getAuthor().getUserId() == AccountManager.getInstance().getUserId())) {
                                navBar.setRightBtnVisibility(memberInfos.isEmpty() ? View.GONE : View.VISIBLE);
                            }
                        }

                        String keyWord = searchEditText.getText().toString().trim();
                        // A non-empty search box is reapplied to the fresh data, so a reload keeps
                        // the user's filter instead of showing everyone.
                        if (keyWord.length() > 0) {
                            filterMembers(searchEditText.getText().toString().trim());
                        } else {
                            displayedMembers.clear();
                            displayedMembers.addAll(allMembers);
                            memberAdapter.notifyDataSetChanged();
                        }

                        // A deferred export runs here, on the freshly loaded allMembers.
                        if (exportPending) {
                            exportPending = false;
                            ActivityJoinedMemberListActivity.this.dismissLoading();
                            exportMembers();
                        }

                        if (fromTop) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        // Posted to the list view so the mode change runs after the current UI
                        // pass, after onRefreshComplete above.
                        pullToRefreshListView.post(new Runnable() {

                            @Override
                            public void run() {
                                // Pull-up stays enabled only while hasActivityMembers reports true
                                // for this publish id.
                                if (dataManager.hasActivityMembers(publishInfo.getId())) {
                                    pullToRefreshListView.setMode(Mode.BOTH);
                                } else {
                                    pullToRefreshListView.setMode(Mode.PULL_FROM_START);
                                }
                            }

                        });
                    }
                });
            }
        }).start();
    }

    /**
     * Keeps members whose display name contains the keyword as a case-sensitive substring; for
     * example "an" keeps "Nan" but not "ANNA". An empty keyword restores everyone.
     */
    private void filterMembers(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            displayedMembers.clear();
            displayedMembers.addAll(allMembers);
            memberAdapter.notifyDataSetChanged();
            return;
        }

        synchronized (allMembers) {
            ArrayList<ActivityMemberInfo> results = new ArrayList<ActivityMemberInfo>();
            for (ActivityMemberInfo memberInfo : allMembers) {
                if (memberInfo.getDisplayName().contains(keyword)) {
                    results.add(memberInfo);
                }
            }

            displayedMembers.clear();
            displayedMembers.addAll(results);
            memberAdapter.notifyDataSetChanged();
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Input is trimmed, so whitespace alone clears the filter and hides the clear button.
            String inputString = s.toString().trim();
            filterMembers(inputString);

            clearSearchButton.setVisibility(TextUtils.isEmpty(inputString) ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Created in onCreate on the main thread, so its messages are handled on the UI thread and may
     * touch views directly.
     */
    private class MemberHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The load message for this activity triggers a reread with fromTop true. Messages for
            // other publish ids, or without a Bundle, are ignored.
            case 300020:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    long publishId = bundle.getLong("publish_id", -1);

                    if (publishInfo.getId() != publishId) {
                        return;
                    }

                    loadMembers(true);
                }
                break;
            // The error message for this activity ends any running refresh spinner before deciding
            // which toast to show.
            case 300021:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    long publishId = bundle.getLong("publish_id", -1);
                    if (publishInfo.getId() != publishId) {
                        return;
                    }

                    int error = bundle.getInt("publish_error");

                    if (pullToRefreshListView.isRefreshing()) {
                        pullToRefreshListView.onRefreshComplete();
                    }

                    // A deferred export is dropped on error. Its toast uses DefaultErrorInfo's
                    // message for the code, with the unknown-error text as fallback.
                    if (exportPending) {
                        exportPending = false;
                        ActivityJoinedMemberListActivity.this.dismissLoading();
                        ToastUtils.showToast(new DefaultErrorInfo(error, ActivityJoinedMemberListActivity.this)
                                .getErrorMessage(R.string.alert_error_info_unknow_error));
                        return;
                    }

                    switch (error) {
                    // Of all the error codes, only this one gets a toast when no export is
                    // pending; the others are silent.
                    case 20000001:
                        ToastUtils.showToast(R.string.common_no_internet);
                        break;
                    default:
                        break;
                    }
                }

                break;
            default:
                break;
            }
        }
    }

}
