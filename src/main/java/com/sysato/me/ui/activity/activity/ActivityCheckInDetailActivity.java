/*
 * Shows one check-in of a published activity: a header with its details, a pull-to-refresh list of
 * the users who signed up, a status stamp, a stop button that closes the check-in and an export
 * button that emails the attendee list. All data comes from the shared PublishManager, and
 * MessageHandler is registered with it from onCreate to onDestroy, so that asynchronous results
 * come back as messages filtered by check-in or publish id. Signup pages are read from the
 * manager's cache on worker threads, using the last loaded id as a cursor, and merged into the
 * list on the UI thread. Export is a chain: exportAttendance requests whatever data is missing,
 * and the handler calls it again while the exporting flag is set, until exportAndShare writes the
 * file and opens an email.
 */
package com.sysato.me.ui.activity.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.intracircle.cnt.R;

import com.baoyz.actionsheet.ActionSheet;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.activity.export.ActivityMemberExporter;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.util.AppUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.model.vo.WZSignupUser;
import com.sysato.me.ui.activity.common.QrCodeActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.ActivityCheckInDetailView;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.SignupUserListItemView;
import com.sysato.me.ui.view.WzAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityCheckInDetailActivity extends WZActivity implements View.OnClickListener,
                                                                         PullToRefreshBase.OnRefreshListener2<ListView>
{
    private static final String logTag = ActivityCheckInDetailActivity.class.getSimpleName();

    /**
     * The activity that owns the check-in. It is replaced whenever a detail-loaded message arrives
     * for the same id, and it is saved across recreation under "activity_info".
     */
    private PublishInfo         publishInfo;
    /**
     * The check-in shown here. Its id filters most handler messages, and the handler replaces or
     * mutates it when the status changes or the user checks in.
     */
    private WZActivityCheckIn   checkInInfo;
    /**
     * The shared manager, used both for cached reads and for starting server loads whose results
     * arrive as messages.
     */
    private PublishManager      activityManager;

    /**
     * This handler is added as a manager listener in onCreate and removed in onDestroy.
     * updateRefreshMode also uses it to post delayed work on the main thread.
     */
    private Handler             handler7;

    // Context views.
    private PullToRefreshListView refreshList;
    private ImageView             statusIcon;
    private ActivityCheckInDetailView detailView;

    private View stopBtn;
    /**
     * Starts GONE in initViews. Only updateStopButton and the close dialog ever make it visible.
     */
    private Button exportBtn;

    // Data and adapters.
    private SignupUserAdapter       adapter;
    /**
     * The adapter holds this same list instance, so the list is only cleared and appended in place
     * before notifyDataSetChanged. Reassigning it would leave the adapter showing a stale list.
     * Its last element's id is the paging cursor.
     */
    private List<WZSignupUser>      signupUsers;
    /**
     * Makes the automatic pull-to-refresh run only on the first onResume, not every time the user
     * returns to this screen.
     */
    private boolean                 needsRefresh = true;


    /**
     * True while an export chain is in progress. Handler cases for detail, member and all-signup
     * loads only continue the export or report its failure while this flag is set, and every
     * failure path resets it.
     */
    private boolean                exporting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The ActionSheet style must be set before super.onCreate so that the export sheet picks
        // it up.
        setTheme(R.style.ActionSheetStyleIOS7);
        super.onCreate(savedInstanceState);

        activityManager = PublishManager.getInstance();
        handler7 = new MessageHandler();
        // Registered before any load starts, so that no result message is missed. If the activity
        // finishes below, onDestroy still removes the listener.
        activityManager.addListener(handler7);

        setContentView(R.layout.activity_activity_check_in_detail);

        // Saved state takes priority over the launching intent. Both sources use the same two
        // keys.
        if (savedInstanceState != null) {
            publishInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
            checkInInfo = (WZActivityCheckIn) savedInstanceState.getSerializable("check_info");
        } else {
            Intent intent = this.getIntent();
            publishInfo = (PublishInfo)intent.getSerializableExtra("activity_info");
            checkInInfo = (WZActivityCheckIn)intent.getSerializableExtra("check_info");
        }

        // Both objects are required by every later method. clearLoadingState must run before
        // initViews, because initViews attaches the adapter it creates.
        if (publishInfo != null && checkInInfo != null) {
            clearLoadingState();
            initViews();
        } else {
            LogManager.verbose(logTag, "Activity or checkin information is null");
            this.finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes under the same keys that onCreate reads back, skipping null values.
        super.onSaveInstanceState(outState);

        if (publishInfo != null) {
            outState.putSerializable("activity_info", publishInfo);
        }

        if (checkInInfo != null) {
            outState.putSerializable("check_info", checkInInfo);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the header, stamp and buttons on every return, so they match the current
        // checkInInfo state.
        refreshViews();

        if (needsRefresh) {
            needsRefresh = false;
            PullToRefreshHelper.startRefresh(refreshList, this);
        }
    }

    @Override
    protected void onDestroy() {
        activityManager.removeListener(handler7);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_check_in_detail_back_btn:
                finish();
                break;
            case R.id.activity_check_in_detail_stop_btn:
                showCloseDialog();
                break;
            case R.id.activity_check_in_detail_export_btn:
                showExportSheet();
                break;
            default:break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        activityManager.loadSignupList(checkInInfo.getId(), true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadSignupUsers(false, true);
    }

    // -------------------------------- Private methods ----------------------------------------

    private void clearLoadingState() {
        // A fresh list and an adapter bound to that same instance; later loads mutate this list in
        // place.
        signupUsers = new ArrayList<WZSignupUser>();
        adapter = new SignupUserAdapter(this, signupUsers);
    }

    private void initViews()
    {
        findViewById(R.id.activity_check_in_detail_back_btn).setOnClickListener(this);

        stopBtn = findViewById(R.id.activity_check_in_detail_stop_btn);
        stopBtn.setVisibility(View.VISIBLE);
        stopBtn.setOnClickListener(this);

        exportBtn = (Button) findViewById(R.id.activity_check_in_detail_export_btn);
        exportBtn.setVisibility(View.GONE);
        exportBtn.setOnClickListener(this);

        refreshList = (PullToRefreshListView)findViewById(R.id.activity_check_in_detail_refresh_list);
        // Pulling up is off at first; updateRefreshMode switches to BOTH once the manager reports
        // more signups after the cursor.
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshList.setOnRefreshListener(this);

        RefreshLabelHelper.setPullDownLabels(refreshList, this);
        // Labels for both directions are set up front, because the mode can change later without
        // calling initViews again.
        RefreshLabelHelper.setPullUpLabels(refreshList, this);

        ListView listView = refreshList.getRefreshableView();
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        statusIcon = (ImageView)findViewById(R.id.activity_check_in_detail_status_icon);

        detailView = new ActivityCheckInDetailView(this);
        detailView.setDetailClickListener(detailClickListener);
        // The header scrolls with the list, so the empty-list placeholder row sits right below it.
        listView.addHeaderView(detailView);
    }

    private void refreshViews() {
        // The header is rebound before the stamp and buttons update, all from the current
        // publishInfo and checkInInfo.
        detailView.bindData(publishInfo, checkInInfo);
        updateStatusIcon();
        updateStopButton();
    }

    private void showExportSheet() {
        // One item, email export, with id 1. The listener below switches on that id, not on the
        // position.
        com.baoyz.actionsheet.ActionSheetItem[] items = new com.baoyz.actionsheet.ActionSheetItem[1];

        items[0] = new com.baoyz.actionsheet.ActionSheetItem(getString(R.string.activity_member_list_send_by_email), 1);

        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.common_cancel))
                .setItems(items).setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
            @Override
            public void onItemClick(ActionSheet actionSheet, int position, int id) {
                actionSheet.close();
                switch (id) {
                    case 1:
                        // Export attendee list.
                        exporting = true;
                        exportAttendance();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDismiss(ActionSheet actionSheet, boolean b) {

            }
        }).show();
    }

    /**
     * One step of the export chain, called again by the handler until the data is complete. If the
     * activity info or its enroll infos are missing, it requests the detail, and the detail-loaded
     * case stores it and calls back here. If a cached member list exists and hasActivityMembers is
     * false, it checks the signups next; otherwise it calls loadPublishDetailAndUpdate and the
     * member-loaded case re-enters. Signups still loading, or missing from the cache, trigger
     * loadAllSignupUsers, and the all-loaded case re-enters. For example, a first call with no
     * enroll infos takes three round trips before exportAndShare runs.
     */
    private void exportAttendance() {
        // This return comes before showLoading, so there is no loading dialog to dismiss.
        if (publishInfo == null) {
            exporting = false;
            ToastUtils.showToast(R.string.activity_member_list_export_failed);
            return;
        }

        showLoading();

        if (publishInfo.getActivityInfo() == null || publishInfo.getActivityInfo().getEnrollInfos() == null) {
            activityManager.getPublishDetail(publishInfo);
        }
        else
        {
            List<ActivityMemberInfo> members = activityManager.getActivityMembers(publishInfo.getId());

            if (members != null && !activityManager.hasActivityMembers(publishInfo.getId())) {
                List<WZSignupUser> users = activityManager.getSignupUsers(checkInInfo.getId());

                if (users == null || activityManager.hasMoreSignup(checkInInfo.getId(), getLastSignupId())) {
                    // A false return means no load was started and no message will follow, so the
                    // export fails right here instead of waiting.
                    if (!activityManager.loadAllSignupUsers(checkInInfo.getId())) {
                        dismissLoading();
                        exporting = false;
                        ToastUtils.showToast(R.string.activity_member_list_export_failed);
                    }

                } else {
                    exportAndShare(users, members);
                }

            } else {
                // Same rule as above: on a false return nothing will call back into the chain.
                if (!activityManager.loadPublishDetailAndUpdate(publishInfo)) {
                    dismissLoading();
                    exporting = false;
                    ToastUtils.showToast(R.string.activity_member_list_export_failed);
                }
            }
        }
    }

    /**
     * Writes the export file on a worker thread, then returns to the UI thread to dismiss loading,
     * clear the exporting flag and either show an error or open an email with the file attached.
     * An empty or null signup list ends the chain at once with an empty-list message.
     */
    private void exportAndShare(List<WZSignupUser> signupUserList, List<ActivityMemberInfo> memberInfoList) {

        if (signupUserList == null || signupUserList.isEmpty()) {
            exporting = false;
            ToastUtils.showToast(R.string.alert_info_activity_signup_empty);
            dismissLoading();
            return;
        }

        final List<WZSignupUser> signupUsers = signupUserList;
        final List<ActivityMemberInfo> memberInfos = memberInfoList;

        new Thread() {
            @Override
            public void run() {
                // Remove the activity author from the list.
                for (WZSignupUser signupUser : signupUsers) {
                    if (publishInfo.getAuthor() != null && publishInfo.getAuthor().getUserId() == signupUser.getUser().getUserId()) {
                        // Only the first entry whose user id equals the author's is removed. The
                        // break right after the removal stops the for-each loop from going on over
                        // a list it has just changed. This mutates the list passed in.
                        signupUsers.remove(signupUser);
                        break;
                    }
                }

                // Runs off the UI thread. A null file is treated below as export failure.
                final File file = new ActivityMemberExporter(getBaseContext(), publishInfo).exportSignupList(checkInInfo, signupUsers, memberInfos);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        exporting = false;

                        if (file == null) {
                            ToastUtils.showToast(getString(R.string.activity_member_list_export_failed));
                        } else {
                            ArrayList<Uri> attachments = new ArrayList<Uri>();
                            attachments.add(Uri.fromFile(file));
                            // Sends the file name and a single file Uri attachment to the email
                            // helper.
                            AppUtils.sendEmail(getBaseContext(), file.getName(), null, null, null, null, attachments);
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * The stop button shows only while the check-in is open and the current user is the author.
     * Otherwise it is hidden, and the export button is shown if the user is the author and at
     * least one signup is loaded. For example, the author of a closed check-in with 3 loaded
     * signups sees export but no stop; a non-author sees neither. This method never hides the
     * export button.
     */
    private void updateStopButton() {
        boolean checkStatus = checkInInfo.getStatus();
        UserInfo activityUser = publishInfo.getAuthor();
        boolean isAuthor = activityUser != null && activityUser.getUserId() == AccountManager.getInstance().getUserId();

        if (!checkStatus || !isAuthor) {
            stopBtn.setVisibility(View.GONE);

            if (!signupUsers.isEmpty() && isAuthor) {
                exportBtn.setVisibility(View.VISIBLE);
            }

        } else {
            stopBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A closed check-in always shows the closed stamp. An open one shows the signed stamp only for
     * a non-author who has checked in, and no stamp for the author or for a user who has not
     * checked in.
     */
    private void updateStatusIcon() {
        boolean checkStatus = checkInInfo.getStatus();
        UserInfo activityUser = publishInfo.getAuthor();
        boolean isAuthor = activityUser != null && activityUser.getUserId() == AccountManager.getInstance().getUserId();

        if (!checkStatus) {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.stamp_icon_closed);
        } else if (isAuthor || !checkInInfo.getIsCheckedIn()) {
            statusIcon.setVisibility(View.GONE);
        } else {
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.stamp_icon_signed);
        }
    }

    private void updateRefreshMode() {
        // Runs 100 ms later on the main thread through handler7, rather than within the UI pass
        // that called it.
        handler7.postDelayed(new Runnable() {
            @Override
            public void run() {
                // More signups after the current cursor enables pull-up paging; otherwise only
                // pull-down stays on.
                if (activityManager.hasMoreSignup(checkInInfo.getId(), getLastSignupId())) {
                    refreshList.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    /**
     * Confirming closes the check-in and swaps the stop and export buttons at once, before the
     * result arrives. The result then either sets the status through onCheckInClosed or shows a
     * toast through onCloseCheckInFailed.
     */
    private void showCloseDialog()
    {
        new WzAlertDialog.WzAlertDialogBuilder(this).setMessage(getString(R.string.alert_info_close_check_in))
                .setTitleHidden(true).setCancelable(true).setLeftButtonRes(R.string.common_yes, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View button) {
                dialog.dismiss();
                closeCheckIn();
                stopBtn.setVisibility(View.GONE);
                exportBtn.setVisibility(View.VISIBLE);
            }
        }).setRightButtonRes(R.string.common_cancel, new WzAlertDialog.AlertButtonListener() {
            @Override
            public void onClick(Dialog dialog, View button) {
                dialog.dismiss();
            }
        }).show();
    }

    private void closeCheckIn()
    {
        // The loading dialog shown here is dismissed by onCheckInClosed or onCloseCheckInFailed
        // when the matching id comes back.
        showLoading();
        activityManager.cancelCheckIn(checkInInfo);
    }

    private void onCheckInClosed(WZActivityCheckIn activityCheck) {
        // The manager reports every closed check-in, so only this screen's id is applied. The
        // status is set locally and the views are rebound.
        if (activityCheck.getId() == checkInInfo.getId()) {
            checkInInfo.setStatus(false);
            refreshViews();
            dismissLoading();
        }
    }

    private void onCloseCheckInFailed(WZActivityCheckIn activityCheck, int errorCode) {
        // Same id filter; the error code is not used in the toast.
        if (activityCheck.getId() == checkInInfo.getId()) {
            ToastUtils.showToast(R.string.alert_info_close_check_in_failed);
            dismissLoading();
        }
    }

    // ---------------------------------- Context data management ----------------------------------

    private Long getLastSignupId() {
        // Null means "start from the first page". Otherwise it is the id of the last loaded entry,
        // which is the cursor for the next page.
        return signupUsers.isEmpty() ? null : signupUsers.get(signupUsers.size() - 1).getId();
    }

    /**
     * On a worker thread, reads up to 15 cached signups after the cursor, or from the start when
     * reset is true. When reset is true or there is data, it merges on the UI thread, clearing
     * first on reset, so a reset with no data empties the list. For example, with 30 loaded, a
     * pull-up reads the entries after the 30th id and appends them, giving up to 45. When an
     * append finds nothing cached, it asks the manager for a server load. A later update message
     * then calls back here through refreshSignupUsers.
     */
    private void loadSignupUsers(final boolean reset, final boolean completeRefresh) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<WZSignupUser> newSignupUsers =
                        activityManager.getSignupUserList(checkInInfo.getId(),
                                                          reset ? null : getLastSignupId(),
                                                          15);

                if (reset || (newSignupUsers != null && !newSignupUsers.isEmpty())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (reset) {
                                signupUsers.clear();
                            }

                            if (newSignupUsers != null && !newSignupUsers.isEmpty()) {
                                signupUsers.addAll(newSignupUsers);
                            }

                            refreshViews();
                            adapter.notifyDataSetChanged();
                            updateRefreshMode();

                            if (completeRefresh) {
                                refreshList.onRefreshComplete();
                            }
                        }
                    });
                } else {
                    // A false return is taken to mean there is nothing more to load, so the mode
                    // is updated and the spinner stopped here; otherwise the handler completes the
                    // refresh.
                    if (!activityManager.loadSignupList(checkInInfo.getId(), reset)) {
                        // Hasn't more data to load.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateRefreshMode();
                                if (completeRefresh) {
                                    refreshList.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        });

        thread.start();
    }

    private void onLoadFailed(int errorCode) {
        // Stops the pull indicator and shows a generic error, whatever the error code is.
        refreshList.onRefreshComplete();
        ToastUtils.showToast(R.string.alert_error_info_unknow_error);
    }

    private void refreshSignupUsers(boolean reset) {
        // A reset rebinds the header first, because the counts in checkInInfo may have changed.
        // completeRefresh is true, so the pull indicator stops once the merge is done.
        if (reset) {
            detailView.bindData(publishInfo, checkInInfo);
        }

        loadSignupUsers(reset, true);
    }

    // -------------------------------- Private data models ----------------------------------------

    private class SignupUserAdapter extends BaseAdapter
    {
        /**
         * The activity context, used to create item views and the placeholder view.
         */
        private Context context;
        /**
         * The same list instance as the activity's signupUsers, so changes made there show after
         * notifyDataSetChanged.
         */
        private List<WZSignupUser>  signupUsers;
        /**
         * One shared 1 px transparent row, shown instead of items when the list is empty.
         */
        private View      emptyView;

        public SignupUserAdapter(Context context, List<WZSignupUser> signupUsers) {
            this.context = context;
            this.signupUsers = signupUsers;

            emptyView = new View(this.context);
            emptyView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            emptyView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row, the placeholder, so the list never has zero
            // rows below the header.
            return signupUsers.isEmpty() ? 1 : signupUsers.size();
        }

        @Override
        public Object getItem(int i) {
            // Out-of-range positions, which means only the placeholder, give a null item and an id
            // of -1.
            return i < signupUsers.size() ? signupUsers.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i < signupUsers.size() ? i : -1L;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the recycler from handing the placeholder view to the
            // SignupUserListItemView cast below.
            return signupUsers.isEmpty() ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view;

            if (getItemViewType(position) == 1) {
                view = emptyView;
            } else {
                SignupUserListItemView itemView;
                if (convertView == null) {
                    view = itemView = new SignupUserListItemView(context);
                } else {
                    view = convertView;
                    itemView = (SignupUserListItemView)convertView;
                }

                // This guard also covers the placeholder position; there it binds null, although
                // type 0 is only returned for a non-empty list.
                if (position < signupUsers.size()) {
                    itemView.setSignupUser(signupUsers.get(position));
                } else {
                    itemView.setSignupUser(null);
                }
            }

            return view;
        }
    }

    /**
     * Created in onCreate, so it runs on the main thread and can touch views directly. Each case
     * checks the payload type and matches the id before acting on it.
     */
    private class MessageHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The update message carries the check-in id and a reset flag. The reset flag
                // decides whether refreshSignupUsers clears the list and rebinds the header.
                case 300083:
                    // Update signup list.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        long activityCheckId = bundle.getLong("activity_check_id", -1);
                        if (activityCheckId == checkInInfo.getId()) {
                            refreshSignupUsers(bundle.getBoolean("activity_sign_up_list_refresh", false));
                        }
                    }
                    break;
                case 300084:
                    // Show error and stop loading.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        long activityCheckId = bundle.getLong("activity_check_id", -1);
                        if (activityCheckId == checkInInfo.getId()) {
                            onLoadFailed(bundle.getInt("publish_error"));
                        }
                    }
                    break;
                case 300081:
                    // Update activity check status.
                    if (msg.obj instanceof WZActivityCheckIn) {
                        onCheckInClosed((WZActivityCheckIn) msg.obj);
                    }
                    break;
                // The local checkInInfo here hides the field. onCloseCheckInFailed compares this
                // payload against the field's id.
                case 300082:
                    // Show error info.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        WZActivityCheckIn checkInInfo = (WZActivityCheckIn) bundle.getSerializable("activity_check");
                        int errorCode = bundle.getInt("publish_error", -1);
                        onCloseCheckInFailed(checkInInfo, errorCode);
                    }
                    break;
                // Updates the check-in flag and count locally without waiting for the server, then
                // starts a pull-down refresh so the list reloads.
                case 300085:
                    // The current user checked in.
                    if (msg.obj instanceof Long && ((Long)msg.obj).longValue() == checkInInfo.getId()) {
                        checkInInfo.setIsCheckedIn(true);
                        checkInInfo.setSignedCount(checkInInfo.getSignedCount() + 1);
                        PullToRefreshHelper.startRefresh(refreshList, ActivityCheckInDetailActivity.this);
                    }
                    break;
                // The new object replaces publishInfo before the export step re-runs, so the
                // re-run sees the loaded activity info and enroll infos.
                case 300012:
                    // Publish detail loaded.
                    if (msg.obj instanceof PublishInfo) {
                        PublishInfo resPublishInfo = (PublishInfo)msg.obj;
                        if (publishInfo.getId() == resPublishInfo.getId()) {
                            publishInfo = resPublishInfo;

                            if (exporting) {
                                exportAttendance();
                            }
                        }
                    }
                    break;
                case 300013:
                    // Publish detail failed to load.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        PublishInfo resPublishInfo = (PublishInfo)bundle.getSerializable("publish");
                        if (publishInfo.getId() == resPublishInfo.getId() && exporting) {
                            dismissLoading();
                            exporting = false;
                            int errorCode = bundle.getInt("publish_error");
                            ToastUtils.showToast(new ActivityErrorInfo(errorCode, getBaseContext()).getErrorMessage(R.string.activity_member_list_export_failed));
                        }
                    }
                    break;
                case 300020:
                    // Activity member list loaded.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        long resActivityId = bundle.getLong("publish_id", -1);

                        if (publishInfo.getId() == resActivityId && exporting) {
                            exportAttendance();
                        }
                    }
                    break;
                case 300021:
                    // Activity member list failed to load.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        long resActivityId = bundle.getLong("publish_id", -1);

                        if (publishInfo.getId() == resActivityId) {
                            dismissLoading();
                            if (exporting) {
                                exporting = false;
                                int errorCode = bundle.getInt("publish_error");
                                ToastUtils.showToast(new ActivityErrorInfo(errorCode, getBaseContext()).getErrorMessage(R.string.activity_member_list_export_failed));
                            }
                        }
                    }
                    break;
                case 300079:
                    // Check-in list of the activity updated.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle)msg.obj;
                        long activityId = bundle.getLong("publish_id", -1);
                        if (publishInfo.getId() == activityId) {
                            // Only the first 10 check-ins returned are searched. If this check-in
                            // is not among them, checkInInfo stays as it was.
                            List<WZActivityCheckIn> checkInList = activityManager.getCheckInList(publishInfo.getId(), null, 10);
                            for (WZActivityCheckIn info : checkInList) {
                                if (info.getId() == checkInInfo.getId()) {
                                    checkInInfo = info;
                                    refreshViews();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 300095:
                    // All signup users loaded.
                    if (msg.obj instanceof Long) {
                        long exportedActivityId = ((Long)msg.obj).longValue();

                        if (checkInInfo.getId() == exportedActivityId && exporting) {
                            exportAttendance();
                        }
                    }
                    break;
                case 300096:
                    // Loading all signup users failed.
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        long activityCheckId = bundle.getLong("activity_check_id", -1);
                        if (activityCheckId == checkInInfo.getId()) {
                            dismissLoading();
                            if (exporting) {
                                exporting = false;
                                int errorCode = bundle.getInt("publish_error");
                                ToastUtils.showToast(new ActivityErrorInfo(errorCode, getBaseContext()).getErrorMessage(R.string.activity_member_list_export_failed));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both callbacks pass the activity's checkInInfo field under "activity_check_in_info". The
     * outer-class qualifier is needed because the parameters hide the field. The code click opens
     * the QR screen and the check-in click opens the sign-up screen.
     */
    private ActivityCheckInDetailView.DetailClickListener detailClickListener = new ActivityCheckInDetailView.DetailClickListener() {
        @Override
        public void onCodeClick(View view, PublishInfo publishInfo, WZActivityCheckIn checkInInfo) {
            Intent intent = new Intent(getBaseContext(), QrCodeActivity.class);
            intent.putExtra("activity_check_in_info", ActivityCheckInDetailActivity.this.checkInInfo);
            startActivity(intent);
        }

        @Override
        public void onCheckInClick(View view, PublishInfo publishInfo, WZActivityCheckIn checkInInfo) {
            Intent intent = new Intent(getBaseContext(), ActivitySignUpActivity.class);
            intent.putExtra("activity_check_in_info", ActivityCheckInDetailActivity.this.checkInInfo);
            startActivity(intent);
        }
    };
}
