/*
 * Shows the signed-in user's activity reminders in a pull-to-refresh list and opens a different
 * screen for each reminder kind. Loading runs in two stages: `loadReminds` reads a page of up to
 * 10 reminders from the shared `PublishManager` on a worker thread. When that page is empty, it
 * asks the manager to fetch more, and the manager's later message to `remindHandler` triggers
 * another `loadReminds`. Row rendering switches on the reminder's numeric type, and `onItemClick`
 * and the icon listener switch on the same numbers to pick a target screen. `remindList` is the
 * single backing list for the adapter, the paging cursor and click lookups.
 */
package com.sysato.me.ui.activity.log;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.account.AccountManager;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.response.ActivityApplyComment;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.ActivityRemind;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.ui.activity.activity.ActivityCheckInDetailActivity;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.activity.ticket.ActivityTicketActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is both the list's item-click listener and its two-way refresh listener. Pull-down
 * asks the manager for a fresh list, and pull-up reads the next page from the manager.
 */
public class ActivityRemindActivity extends WZActivity implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Holds the `PublishManager` singleton. `remindHandler` is registered on it in `onCreate` and
     * unregistered in `onDestroy`, so manager results arrive only while the screen exists.
     */
    private PublishManager remindManager;
    private PullToRefreshListView refreshList;
    private ListView listView;
    private RemindAdapter adapter;
    /**
     * Backs the adapter and is cleared or appended only inside `runOnUiThread` blocks. Its last
     * element's id is the cursor for the next page, so entries must keep the order the manager
     * returns them in.
     */
    private List<ActivityRemind> remindList;
    /**
     * Makes `onResume` start the first load only once, so returning from a screen opened from this
     * list doesn't reload it.
     */
    private boolean firstLoad = true;

    /**
     * Static, so every instance of this screen shares one image loader. The options are read once
     * when the class loads.
     */
    private static ImageLoader imageLoader = ImageLoader.getInstance();
    private static DisplayImageOptions displayOptions = ImageLoaderConfig.userAvatarOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        remindManager = PublishManager.getInstance();
        // Registered before any load starts, so a manager message caused by the first refresh
        // can't arrive without a receiver.
        remindManager.addListener(remindHandler);

        setContentView(R.layout.activity_activity_remind);

        // Must run before `clearLoadingState`, because that method hands `adapter` to the
        // `ListView`. Reversed, the list would get a null adapter.
        initData();
        clearLoadingState();

        // Cancels the status-bar notification with id 1005 when the screen opens.
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager
                .cancel(1005);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first visible frame gets two loads. `loadReminds(false, false)` shows whatever the
        // manager already holds: the list is empty, so the cursor is null. `startRefresh` then
        // runs the pull-down refresh with this activity as listener.
        if (firstLoad) {
            firstLoad = false;
            loadReminds(false, false);
            PullToRefreshHelper.startRefresh(refreshList, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before `super.onDestroy()`, so no further manager messages reach this
        // destroyed screen's views.
        remindManager.removeListener(remindHandler);

        super.onDestroy();
    }

    private void clearLoadingState() {
        Button backButton = (Button) findViewById(R.id.activity_remind_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActivityRemindActivity.this.finish();
            }
        });

        // Wires up the back button, the refresh list, the adapter and the empty view. Despite its
        // name, this method only sets up views.
        refreshList = (PullToRefreshListView) findViewById(R.id.activity_remind_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(refreshList, this);
        RefreshLabelHelper.setPullUpLabels(refreshList, this);
        // Starts with pull-down only. `updateRefreshMode` turns on pull-up later, once the manager
        // reports more reminders past the last one shown.
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshList.setOnRefreshListener(this);
        listView = refreshList.getRefreshableView();
        // `adapter` was built in `initData`. Setting it on the inner `ListView` rather than the
        // wrapper means click ids come from `RemindAdapter.getItemId`.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

        // Shown by the refresh list whenever the adapter reports zero rows.
        WZListEmptyView emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        emptyView.setTitleText(R.string.activity_remind_list_empty_hint);
        refreshList.setEmptyView(emptyView);
    }

    private void initData() {
        // A single list instance is kept for the activity's life. Later loads clear and refill it
        // instead of replacing it, because the adapter reads this same field.
        remindList = new ArrayList<ActivityRemind>();
        adapter = new RemindAdapter();
    }

    /**
     * Gives the paging cursor: the id of the last loaded reminder, or null when nothing is loaded.
     * The manager treats null as "start from the first page".
     */
    private Long getLastRemindId() {
        return remindList.isEmpty() ? null : remindList
                .get(remindList.size() - 1).getId();
    }

    /**
     * `clear` replaces the list with the first page instead of appending, and `fromRefresh` closes
     * the spinner when done. The manager call runs on a new thread, and all list and view changes
     * are posted back with `runOnUiThread`.
     */
    private void loadReminds(final boolean clear, final boolean fromRefresh) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Reads at most 10 reminders after the cursor. With `clear` set, the cursor is
                // null, so this is the first page. For example, with ids 50..41 loaded, the cursor
                // is 41.
                final List<ActivityRemind> reminds = remindManager
                        .getRemindList(clear ? null : getLastRemindId(), 10);

                // A clear must reach the UI thread even when nothing came back, so that stale rows
                // are removed. A plain append is posted only when it has something to add.
                if (clear || (reminds != null && !reminds.isEmpty())) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Clearing and appending happen in the same posted block. The adapter
                            // therefore never sees an empty list between the two steps.
                            if (clear) {
                                remindList.clear();
                            }

                            if (reminds != null && !reminds.isEmpty()) {
                                remindList.addAll(reminds);
                            }

                            adapter.notifyDataSetChanged();
                            updateRefreshMode();
                            if (fromRefresh) {
                                refreshList.onRefreshComplete();
                            }
                        }
                    });
                } else {
                    // When no page was read, the manager is asked to fetch more, with `false`
                    // presumably meaning "don't clear". If it returns true, a 300024 message to
                    // `remindHandler` is expected to start the next `loadReminds`. If it returns
                    // false, the refresh is closed here so the spinner doesn't keep running.
                    if (!remindManager.loadRemindList(false)) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Re-evaluates whether pull-up should stay enabled even though no
                                // rows changed.
                                updateRefreshMode();
                                if (fromRefresh) {
                                    refreshList.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Picks the refresh mode from the manager's `hasMoreRemind` check for the current cursor. This
     * posts to `remindHandler`, so it also works when called from a posted block.
     */
    private void updateRefreshMode() {
        // Delayed by 100 ms instead of run at once. The mode change then comes after the current
        // layout and refresh-complete pass rather than within it.
        remindHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // `BOTH` enables pull-up for the next page. `PULL_FROM_START` leaves only
                // pull-down, so pull-up is never offered at the end of the data.
                if (remindManager.hasMoreRemind(getLastRemindId())) {
                    refreshList.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    /**
     * Pull-down doesn't load rows here. It resets the manager's reminder count and asks it to
     * fetch with `true`. The result comes back as message 300024 with a Boolean, and that case
     * calls `loadReminds` with that flag.
     */
    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> pullToRefreshBase) {
        // Resets the manager's reminder count to zero before the refetch.
        remindManager.setRemindCount(0);
        remindManager.loadRemindList(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
        // Pull-up reads the next page after the current cursor and closes the spinner once done.
        loadReminds(false, true);
    }

    /**
     * Routes an apply reminder by the activity's apply status. Status 0 opens the publish detail,
     * 2 or 3 opens the apply detail screen with the whole reminder, and any other status opens
     * nothing. It expects `getActivityInfo()` to be non-null.
     */
    private void handleApplyRemind(ActivityRemind remind) {
        int applyStatus = remind.getActivity().getActivityInfo()
                .getApplyStatus();

        // The two checks can't both match, so at most one screen opens per click.
        if (0 == applyStatus) {
            openPublishDetail(remind.getActivity());
        }

        if (2 == applyStatus || 3 == applyStatus) {
            Intent intent = new Intent();
            intent.setClass(ActivityRemindActivity.this,
                    ActivityApplyDetailActivity.class);
            intent.putExtra("activity_remind_info",
                    remind);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // `id` is the value from `getItemId`: the row's index, or -1 past the end. This check
        // drops -1 and any index no longer in `remindList`, for example after a clear.
        if (id >= 0 && id < remindList.size()) {
            ActivityRemind remind = remindList.get((int) id);
            if (remind != null && remind.getActivity() != null) {
                // Each type value picks a target. 9 opens the show list, 10 goes through the
                // apply-status routing, 11 and 12 open check-in detail, and 1, 13, 8, 14 and all
                // others are handled in the branch below.
                if (9 == remind.getType()) {
                    openActivityShowList(remind.getActivity());
                } else if (10 == remind
                        .getType()) {
                    handleApplyRemind(remind);
                } else if (11 == remind
                        .getType()
                        || 12 == remind
                        .getType()) {
                    openCheckInDetail(remind.getActivity(), remind.getCheckIn());
                } else {
                    // For type 1, an activity whose apply status is neither 0 nor 1 is changed to
                    // 1 in place before it is opened. For example, status 3 becomes 1. Because
                    // this edits the `ActivityInfo` held in `remindList`, the change stays for
                    // later binds of that row.
                    if (1 == remind
                            .getType()) {
                        PublishInfo info = remind.getActivity();
                        if (info != null && info.getActivityInfo() != null) {
                            ActivityInfo activity = info.getActivityInfo();
                            if (activity.getApplyStatus() != 1
                                    && activity.getApplyStatus() != 0) {
                                info.getActivityInfo().setApplyStatus(
                                        1);
                            }
                        }
                        openPublishDetail(remind.getActivity());
                    } else if (13 == remind
                            .getType()) {
                        // Type 13 opens the reminder's `getPublish()` object rather than
                        // `getActivity()`, though it still needs a non-null activity to reach this
                        // branch.
                        openPublishDetailFromRemind(remind.getPublish(),
                                remind.getComment());
                    } else if (8 == remind
                            .getType()) {
                        // Types 8 and 14 share the ticket screen. `openTicket` does nothing unless
                        // the activity, its info and the join code are all present.
                        openTicket(remind);
                    } else if (14 == remind
                            .getType()) {
                        openTicket(remind);
                    } else {
                        openPublishDetail(remind.getActivity());
                    }
                }
            } else {
                // Reached when the row's reminder or its activity is null.
                ToastUtils.showToast(R.string.activity_remind_activity_deleted);
            }
        }
    }

    /**
     * A null `info` opens nothing. This covers the fall-through branches, where the activity may
     * be missing.
     */
    private void openPublishDetail(PublishInfo info) {
        if (info != null) {
            Intent intent = new Intent(this, PublishDetailActivity.class);
            intent.putExtra("publish_info", info);
            startActivity(intent);
        }
    }

    private void openUserInfo(UserInfo userInfo) {
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("user_info", userInfo);
        startActivity(intent);
    }

    /**
     * Opens the check-in screen only when both the activity and the check-in are present.
     * Otherwise the click does nothing.
     */
    private void openCheckInDetail(PublishInfo info, WZActivityCheckIn checkInInfo) {
        if (info != null && checkInInfo != null) {
            Intent intent = new Intent(this, ActivityCheckInDetailActivity.class);
            intent.putExtra("activity_info", info);
            intent.putExtra("check_info", checkInInfo);
            startActivity(intent);
        }
    }

    private void openActivityShowList(PublishInfo info) {
        Intent intent = new Intent(this, ActivityShowListActivity.class);
        intent.putExtra("activity_info", info);
        startActivity(intent);
    }

    private void openPublishDetailFromRemind(PublishInfo info, String comment) {
        Intent intent = new Intent(this, PublishDetailActivity.class);
        intent.putExtra("publish_info", info);
        startActivity(intent);
    }

    /**
     * Puts the reminder's join code into the activity info before the activity is passed along, so
     * the ticket screen can read the code from the activity alone. This writes into the object
     * held in `remindList`.
     */
    private void openTicket(ActivityRemind remind) {
        if (remind.getActivity() != null
                && remind.getActivity().getActivityInfo() != null
                && remind.getJoinCode() != null) {
            remind.getActivity().getActivityInfo()
                    .setJoinCode(remind.getJoinCode());
            Intent intent = new Intent(this, ActivityTicketActivity.class);
            intent.putExtra("activity_info",
                    remind.getActivity());
            startActivity(intent);
        }
    }

    /**
     * Renders `remindList` directly. `getCount` reads its size on each call, so any change to the
     * list needs `notifyDataSetChanged` on the UI thread.
     */
    private class RemindAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return remindList.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= remindList.size() ? null : remindList
                    .get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself as the id, or -1 past the end. `onItemClick` depends on
            // this to index `remindList`.
            return position >= remindList.size() ? -1 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled. Inflation and the `findViewById` lookups happen only for a new
            // row, and the holder is stored as the tag so later binds skip the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(ActivityRemindActivity.this)
                        .inflate(R.layout.layout_activity_remind_item_remind,
                                null);
                RemindViewHolder holder = new RemindViewHolder();
                holder.icon = (CircleImageView) convertView
                        .findViewById(R.id.activity_remind_item_icon);
                // The listener belongs to the holder and is attached once. It reads
                // `holder.remind` on each click, so it always acts on whatever reminder the row
                // currently shows.
                holder.icon.setOnClickListener(holder.itemClickListener);
                holder.titleView = (TextView) convertView
                        .findViewById(R.id.activity_remind_item_title);
                holder.infoView = (TextView) convertView
                        .findViewById(R.id.activity_remind_item_info);
                holder.timestamp = (TextView) convertView
                        .findViewById(R.id.activity_remind_item_timestamp);
                holder.detailIcon = (ImageView) convertView
                        .findViewById(R.id.activity_remind_item_detail_icon);
                holder.statusView = (TextView) convertView
                        .findViewById(R.id.activity_remind_item_status);
                holder.approveButton = (TextView) convertView
                        .findViewById(R.id.activity_remind_item_approve_btn);
                holder.commentView = (TextView) convertView
                        .findViewById(R.id.activity_remind_item_comment);
                convertView.setTag(holder);
            }

            RemindViewHolder holder = (RemindViewHolder) convertView.getTag();
            ActivityRemind remind = remindList.get(position);
            // Updated on every bind. Otherwise a recycled row's icon click would open the reminder
            // that the view showed before.
            holder.remind = remind;

            holder.timestamp.setText(DateUtils.formatRelativeTime(DateUtils
                    .parseIsoDate(remind.getCreate_time())));

            // Resets state a recycled view may carry from another row. The pending image load is
            // cancelled so it can't land on this row, and the tag set by `bindApply` is cleared.
            imageLoader.cancelDisplayTask(holder.icon);
            holder.icon.setTag(null);
            // Comment, approve button and status are hidden, and comment lines are reset to 2.
            // Each bind method turns on only what its type uses, and `bindRemoved` raises the
            // limit to 10.
            holder.commentView.setVisibility(View.GONE);
            holder.commentView.setMaxLines(2);
            holder.approveButton.setVisibility(View.GONE);
            holder.statusView.setVisibility(View.GONE);

            // The type number picks the bind method. 11 and 12 share `bindCheckIn`, which then
            // uses the type to choose between its two texts.
            switch (remind.getType()) {
            case 0:
                bindNewMember(holder, remind);
                break;

            case 1:
                bindInvite(holder, remind);
                break;

            case 2:
                bindRemoved(holder, remind);
                break;

            case 3:
                bindQuit(holder, remind);
                break;

            case 4:
                bindActivityDeleted(holder, remind);
                break;

            case 5:
                bindStartTime(holder, remind);
                break;

            case 6:
                bindEmpty(holder, remind);
                break;

            case 7:
                bindCancel(holder, remind);
                break;

            case 8:
                bindJoined(holder, remind);
                break;

            case 9:
                bindNotice(holder, remind);
                break;

            case 10:
                bindApply(holder, remind);
                break;

            case 11:
                bindCheckIn(holder, remind);
                break;

            case 12:
                bindCheckIn(holder, remind);
                break;

            case 13:
                bindDeleted(holder, remind);
                break;

            case 14:
                bindTicketUsed(holder, remind);
                break;

            default:
                holder.icon
                        .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);
                holder.titleView
                        .setText(R.string.activity_title_activity_remind);
                holder.infoView.setText("");
                // This overwrites the timestamp set above, so unknown types show no time.
                holder.timestamp.setText("");
                holder.detailIcon.setVisibility(View.INVISIBLE);
                break;
            }

            return convertView;
        }

        /**
         * Type 14 shows the ticket icon and the activity title. When the activity is missing, it
         * shows the generic title with the deleted text, and the detail arrow is hidden.
         */
        private void bindTicketUsed(RemindViewHolder holder, ActivityRemind remind) {
            holder.icon.setImageResource(R.drawable.activity_ticket_icon);
            if (remind.getActivity() != null) {
                holder.titleView.setText(remind.getActivity().getTitle());
                holder.infoView.setText(getString(R.string.activity_remind_ticket_used));
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText(R.string.activity_title_activity_remind);
                holder.infoView.setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * For type 0, the sender's name and avatar head the row. The info text depends on who is
         * viewing: someone other than the activity author gets the new-member text, and the author
         * gets the joined text.
         */
        private void bindNewMember(RemindViewHolder holder, ActivityRemind remind) {
            if (remind.getSender() != null) {
                holder.titleView.setText(remind.getSender().getDisplayName());
                imageLoader.displayImage(remind.getSender().getThumbnailUrl(),
                        holder.icon, displayOptions);
            } else {
                holder.icon
                        .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);
                holder.titleView.setText("XXX");
            }

            if (remind.getActivity() != null) {
                long currentUserId = AccountManager.getInstance()
                        .getCurrentUser().getUserId();
                long activityAuthorId = remind.getActivity().getAuthor()
                        .getUserId();
                String title = remind.getActivity().getTitle();
                if (!TextUtils.isEmpty(title)) {
                    String info = null;
                    // Compares the signed-in user with the activity's author. `getAuthor()` and
                    // `getCurrentUser()` are used without a null check here.
                    if (currentUserId != activityAuthorId) {
                        info = String
                                .format(getString(R.string.activity_remind_new_member_info),
                                        title);
                    } else {
                        info = String
                                .format(getString(R.string.activity_remind_activity_joined_info),
                                        title);
                    }
                    // Colors the title plus one character on each side. For example, if `title` is
                    // "Run" and `lastIndexOf` finds it at 10, then start is 9 and end is 9 + 2 + 3
                    // = 14, so indices 9 through 13 are colored. `lastIndexOf` targets the last
                    // occurrence, for when the template text also contains the title.
                    int start = info.lastIndexOf(title) - 1;
                    int end;
                    end = start + 2 + title.length();
                    SpannableString string = new SpannableString(info);
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            getResources().getColor(R.color.main_theme_color));
                    string.setSpan(span, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.infoView.setText(string);
                } else {
                    if (currentUserId != activityAuthorId) {
                        holder.infoView.setText(String
                                .format(getString(R.string.activity_remind_new_member_info),
                                        ""));
                    } else {
                        holder.infoView.setText(String
                                .format(getString(R.string.activity_remind_activity_joined_info),
                                        ""));
                    }
                }
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.infoView
                        .setText(String
                                .format(getString(R.string.activity_remind_activity_joined_info),
                                        ""));
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Type 1 uses the same sender header and title-coloring rule as `bindNewMember`, with the
         * invite text and no author check.
         */
        private void bindInvite(RemindViewHolder holder, ActivityRemind remind) {
            if (remind.getSender() != null) {
                holder.titleView.setText(remind.getSender().getDisplayName());
                imageLoader.displayImage(remind.getSender().getThumbnailUrl(),
                        holder.icon, displayOptions);
            } else {
                holder.icon
                        .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);
                holder.titleView.setText("XXX");
            }
            if (remind.getActivity() != null) {
                String title = remind.getActivity().getTitle();
                if (!TextUtils.isEmpty(title)) {
                    String info = String
                            .format(getString(R.string.activity_remind_invite_info),
                                    title);
                    // The same span rule: start = 10 - 1 = 9 and end = 9 + 2 + 3 = 14 for a
                    // three-character title found at 10.
                    int start = info.lastIndexOf(title) - 1;
                    int end;
                    end = start + 2 + title.length();
                    SpannableString string = new SpannableString(info);
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            getResources().getColor(R.color.main_theme_color));
                    string.setSpan(span, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.infoView.setText(string);
                } else {
                    holder.infoView
                            .setText(String
                                    .format(getString(R.string.activity_remind_invite_info),
                                            ""));
                }
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.infoView
                        .setText(String
                                .format(getString(R.string.activity_remind_invite_info),
                                        ""));
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Type 2 uses the generic icon and title, the removed text with the activity title
         * colored, and a comment line showing the reason. An empty reason is replaced by the
         * empty-reason string.
         */
        private void bindRemoved(RemindViewHolder holder, ActivityRemind remind) {
            String title = null;
            SpannableString string = null;

            if (remind.getActivity() != null) {
                title = remind.getActivity().getTitle();
                if (!TextUtils.isEmpty(title)) {
                    String info = String
                            .format(getString(R.string.activity_remind_removed_info),
                                    title);
                    int start = info.lastIndexOf(title) - 1;
                    int end;
                    end = start + 2 + title.length();
                    string = new SpannableString(info);
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            getResources().getColor(R.color.main_theme_color));
                    string.setSpan(span, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }

            // `string` stays null when the activity is missing or its title is empty, so the plain
            // text with an empty name is used instead.
            SpannableString infoContent = (string == null) ? new SpannableString(
                    String.format(
                            getString(R.string.activity_remind_removed_info),
                            "")) : string;

            String reason = !TextUtils.isEmpty(remind.getComment()) ? String
                    .format(getString(R.string.activity_remind_cancel_reason),
                            remind.getComment())
                    : String.format(
                            getString(R.string.activity_remind_cancel_reason),
                            getString(R.string.activity_remind_cancel_reason_empty));
            holder.icon
                    .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);
            holder.titleView.setText(R.string.activity_title_activity_remind);
            holder.infoView.setText(infoContent);
            holder.commentView.setVisibility(View.VISIBLE);
            // Raises the two-line limit set in `getView` so a long removal reason shows in full.
            // The next bind of this view resets it.
            holder.commentView.setMaxLines(10);
            holder.commentView.setText(reason);
        }

        /**
         * Type 3 shows the sender header, the quit text with the title colored, and the reason
         * line, falling back to the empty-reason string.
         */
        private void bindQuit(RemindViewHolder holder, ActivityRemind remind) {
            if (remind.getSender() != null) {
                holder.titleView.setText(remind.getSender().getDisplayName());
                imageLoader.displayImage(remind.getSender().getThumbnailUrl(),
                        holder.icon, displayOptions);
            } else {
                holder.icon
                        .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);
                holder.titleView.setText("XXX");
            }

            if (remind.getActivity() != null) {
                String title = remind.getActivity().getTitle();
                if (!TextUtils.isEmpty(title)) {
                    String info = String
                            .format(getString(R.string.activity_remind_quit_info),
                                    title);
                    int start = info.lastIndexOf(title) - 1;
                    int end;
                    end = start + 2 + title.length();
                    SpannableString string = new SpannableString(info);
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            getResources().getColor(R.color.main_theme_color));
                    string.setSpan(span, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.infoView.setText(string);
                } else {
                    holder.infoView
                            .setText(String
                                    .format(getString(R.string.activity_remind_quit_info),
                                            ""));
                }
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                // When there is no activity, the info line is built from the cancel template with
                // an empty name.
                holder.infoView
                        .setText(String
                                .format(getString(R.string.activity_remind_cancel_info),
                                        ""));
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }

            // The comment line is always shown for this type, whether or not a reason was given.
            holder.commentView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(remind.getComment())) {
                holder.commentView
                        .setText(String
                                .format(getString(R.string.activity_remind_cancel_reason),
                                        remind.getComment()));
            } else {
                holder.commentView
                        .setText(String
                                .format(getString(R.string.activity_remind_cancel_reason),
                                        getString(R.string.activity_remind_cancel_reason_empty)));
            }
        }

        /**
         * Type 4 always shows the deleted text. The activity title is used as the row title only
         * when the activity object is still present.
         */
        private void bindActivityDeleted(RemindViewHolder holder,
                ActivityRemind remind) {
            holder.icon
                    .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);

            if (remind.getActivity() != null) {
                holder.titleView.setText(remind.getActivity().getTitle());
                holder.infoView
                        .setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.titleView
                        .setText(R.string.activity_title_activity_remind);
                holder.infoView
                        .setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Type 5 uses `getStartTimeInfo` of the reminder to build the time text, given this
         * activity as context.
         */
        private void bindStartTime(RemindViewHolder holder, ActivityRemind remind) {
            holder.icon
                    .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);

            if (remind.getActivity() != null) {
                holder.titleView.setText(remind.getActivity().getTitle());
                holder.infoView.setText(remind.getStartTimeInfo(ActivityRemindActivity.this));
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.titleView
                        .setText(R.string.activity_title_activity_remind);
                holder.infoView
                        .setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        private void bindEmpty(RemindViewHolder holder, ActivityRemind remind) {

        }

        /**
         * Type 8 colors the join code instead of a title. For example, a code "4821" found at
         * index 12 gives start 11 and end 11 + 2 + 4 = 17.
         */
        private void bindJoined(RemindViewHolder holder, ActivityRemind remind) {
            holder.icon.setImageResource(R.drawable.activity_ticket_icon);

            if (remind.getActivity() != null) {
                holder.titleView.setText(remind.getActivity().getTitle());
                String info = String.format(
                        getString(R.string.activity_remind_joined_info),
                        remind.getJoinCode());
                // The code is turned into text with `String.valueOf` so that both the search and
                // the length match how `String.format` printed it.
                int start = info.lastIndexOf(String.valueOf(remind
                        .getJoinCode())) - 1;
                int end;
                end = start + 2 + String.valueOf(remind.getJoinCode()).length();
                SpannableString string = new SpannableString(info);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(
                        R.color.main_theme_color));
                string.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.infoView.setText(string);
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText(R.string.activity_title_activity_remind);
                holder.infoView.setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Type 9 formats the activity title and text content into one line and colors from index
         * 0. This assumes the template puts the title first.
         */
        private void bindNotice(RemindViewHolder holder, ActivityRemind remind) {
            holder.icon
                    .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);

            if (remind.getActivity() != null) {
                holder.titleView.setText(getString(R.string.notice_show_title));
                String info = String.format(
                        getString(R.string.activity_show_notice_alert_info),
                        remind.getActivity().getTitle(), remind.getActivity()
                                .getTextContent());
                // Colors the first title length + 2 characters. For a five-character title,
                // indices 0 through 6 are colored.
                int end = remind.getActivity().getTitle().length() + 2;
                SpannableString string = new SpannableString(info);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(
                        R.color.main_theme_color));
                string.setSpan(span, 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.infoView.setText(string);
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText(R.string.activity_title_activity_remind);
                holder.infoView.setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Types 11 and 12 use the check-in reason as the name, or a default check-in label when
         * the reason is empty. Both the activity and the check-in must exist, or the deleted text
         * shows.
         */
        private void bindCheckIn(RemindViewHolder holder, ActivityRemind remind) {
            holder.icon.setImageResource(R.drawable.message_list_top_item_activity_remind_icon);

            String title = getString(R.string.activity_title_activity_remind);
            if (remind.getActivity() != null && remind.getCheckIn() != null) {
                holder.detailIcon.setVisibility(View.VISIBLE);
                title = remind.getActivity().getTitle();
                String checkInTitle = null;
                if (!TextUtils.isEmpty(remind.getCheckIn().getReason())) {
                    checkInTitle = remind.getCheckIn().getReason();
                } else {
                    checkInTitle = getString(R.string.activity_title_sign_up_activity_check_in);
                }

                // Type 11 picks the start template and type 12 the end template. Both put the name
                // first.
                String info = remind.getType() == 11 ?
                        String.format(getString(R.string.activity_remined_check_in_start), checkInTitle) :
                        String.format(getString(R.string.activity_remined_check_in_end), checkInTitle);
                // As in `bindNotice`, the span starts at 0. A six-character name colors indices 0
                // through 7.
                int end = checkInTitle.length() + 2;
                SpannableString str = new SpannableString(info);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(
                        R.color.main_theme_color));
                str.setSpan(span, 0, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.infoView.setText(str);
            } else {
                holder.infoView.setText(R.string.activity_remind_activity_deleted);
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }

            // Set after both branches. It shows the activity title when one was found, and the
            // generic title otherwise.
            holder.titleView.setText(title);
        }

        /**
         * Type 10 binds the applicant header, the apply text and the status area only when both
         * sender and activity are present. Otherwise this method sets no text on the row.
         */
        private void bindApply(RemindViewHolder holder, ActivityRemind remind) {
            UserInfo user = remind.getSender();
            PublishInfo activityPublish = remind.getActivity();

            if (user != null && activityPublish != null) {
                // The avatar is reloaded only when the URL stored in the tag differs, ignoring
                // case, from the sender's icon URL. The new URL is then stored so the next bind
                // can skip the reload.
                String iconUrl = (String) holder.icon.getTag();
                if (iconUrl == null
                        || !iconUrl.equalsIgnoreCase(user.getIconUrl())) {
                    imageLoader.cancelDisplayTask(holder.icon);
                    imageLoader.displayImage(user.getIconUrl(), holder.icon,
                            displayOptions);
                    holder.icon.setTag(user.getIconUrl());
                }

                holder.titleView.setText(user.getDisplayName());

                String activityName = activityPublish.getTitle();
                if (!TextUtils.isEmpty(activityName)) {
                    String infoContent = String
                            .format(getString(R.string.activity_remind_apply_joined_activity),
                                    activityName);

                    int start = infoContent.lastIndexOf(activityName) - 1;
                    int end;
                    end = start + 2 + activityName.length();
                    SpannableString str = new SpannableString(infoContent);
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            getResources()
                                    .getColor(R.color.main_theme_color));
                    str.setSpan(span, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.infoView.setText(str);
                } else {
                    holder.infoView
                            .setText(String
                                    .format(getString(R.string.alert_info_activity_apply_joined_activity),
                                            ""));
                }
                // Draws the comment, status label or approve button for the apply reminder.
                bindApplyStatus(holder, remind);
            }
        }

        /**
         * Draws the applicant's comment and the apply state. There are two viewpoints: the user
         * viewing someone else's application, and the user viewing their own, decided by comparing
         * the signed-in user with the sender.
         */
        private void bindApplyStatus(RemindViewHolder holder, final ActivityRemind remind) {
            // Hidden first, so only the status-2 case for another user's application shows the
            // button.
            holder.approveButton.setVisibility(View.GONE);

            AccountManager accountManager = AccountManager.getInstance();
            long currentUserId = accountManager.getCurrentUser().getUserId();

            ActivityApplyComment comment = remind.getComments();
            UserInfo sender = remind.getSender();
            final PublishInfo activity = remind.getActivity();

            // All three of comment, sender and activity are required. Without them, the comment,
            // status and button keep the hidden state set in `getView`.
            if (comment != null && sender != null && activity != null) {
                holder.commentView.setVisibility(View.VISIBLE);
                holder.commentView.setText(comment.getComment());
                int status = remind.getActivity().getActivityInfo().getApplyStatus();

                // Someone else's application. Status 0 shows approved, 3 shows a rejection label,
                // and 2 offers the approve button. Other values leave only the comment.
                if (currentUserId != sender.getUserId()) {
                    switch (status) {
                    case 0:
                        holder.approveButton.setVisibility(View.GONE);
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView
                                .setText(getString(R.string.activity_remind_activity_status_approved));
                        break;

                    // The rejection label depends on whether the viewer is the activity author.
                    // The comment line is then replaced by the result text with the trimmed
                    // comment.
                    case 3:
                        holder.approveButton.setVisibility(View.GONE);
                        holder.statusView.setVisibility(View.VISIBLE);
                        if (currentUserId == activity.getAuthor().getUserId()) {
                            holder.statusView
                                    .setText(getString(R.string.activity_remind_activity_status_nopassed));
                        } else {
                            holder.statusView
                                    .setText(getString(R.string.activity_remind_activity_status_review_nopassed));
                        }
                        holder.commentView
                                .setText(String
                                        .format(getString(R.string.activity_remind_enrolled_result_comments),
                                                remind.getComments().getComment()
                                                        .trim()));
                        break;

                    // A pending application. The status label is hidden and the approve button is
                    // shown in its place.
                    case 2:
                        holder.statusView.setVisibility(View.GONE);
                        holder.approveButton.setVisibility(View.VISIBLE);
                        // A new listener is set on each bind, so the button always approves this
                        // row's reminder and not one from an earlier use of the view.
                        holder.approveButton
                                .setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Shows the loading indicator, then asks the manager to
                                        // approve by reminder id. Message 300046 or 300047 to
                                        // `remindHandler` hides the indicator again.
                                        showLoading();
                                        remindManager.approveActivityAlert(remind
                                                .getId());
                                    }
                                });
                        break;

                    default:
                        break;
                    }
                } else {
                    // The user's own application. Status 2 shows applying, 0 shows enrolled, and 3
                    // uses the same rejection handling as above.
                    switch (status) {
                    case 2:
                        holder.approveButton.setVisibility(View.GONE);
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView
                                .setText(getString(R.string.activity_remind_activity_status_applying));
                        break;

                    case 0:
                        holder.approveButton.setVisibility(View.GONE);
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView
                                .setText(getString(R.string.activity_remind_activity_status_enrolled));
                        break;

                    case 3:
                        holder.approveButton.setVisibility(View.GONE);
                        holder.statusView.setVisibility(View.VISIBLE);
                        if (currentUserId == activity.getAuthor().getUserId()) {
                            holder.statusView
                                    .setText(getString(R.string.activity_remind_activity_status_nopassed));
                        } else {
                            holder.statusView
                                    .setText(getString(R.string.activity_remind_activity_status_review_nopassed));
                        }
                        holder.commentView
                                .setText(String
                                        .format(getString(R.string.activity_remind_enrolled_result_comments),
                                                remind.getComments().getComment()
                                                        .trim()));
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        /**
         * A missing activity or an empty title gives the text without a name. A null comment is
         * formatted as the text "null".
         */
        private void bindDeleted(RemindViewHolder holder, ActivityRemind remind) {
            // Type 13 uses a fixed delete title and the generic icon.
            holder.icon.setImageResource(R.drawable.message_list_top_item_activity_remind_icon);
            holder.titleView.setText(R.string.activity_remind_title_delete);

            if (remind.getActivity() != null && !TextUtils.isEmpty(remind.getActivity().getTitle())) {
                String activityName = remind.getActivity().getTitle();
                String infoContent = String.format(
                        getString(R.string.activity_remind_show_is_deleted), activityName);

                // The same span rule as the other bind methods. For example, "Trip" found at 20
                // gives start 19 and end 19 + 2 + 4 = 25.
                int start = infoContent.lastIndexOf(activityName) - 1;
                int end;
                end = start + 2 + activityName.length();
                SpannableString str = new SpannableString(infoContent);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(
                        R.color.main_theme_color));
                str.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.infoView.setText(str);
            } else {
                holder.infoView.setText(String.format(
                        getString(R.string.activity_remind_show_is_deleted), ""));
            }

            // The comment line is shown every time, formatted from the reminder's `getComment()`
            // with no empty-text fallback.
            holder.commentView.setVisibility(View.VISIBLE);
            holder.commentView.setText(String.format(
                    getString(R.string.activity_remind_enrolled_result_comments),
                    remind.getComment()));
        }

        /**
         * Type 7 shows the sender's name with the generic icon and no avatar load. The info text
         * is the cancel text with the title colored, followed by a reason line.
         */
        private void bindCancel(RemindViewHolder holder, ActivityRemind remind) {
            holder.icon
                    .setImageResource(R.drawable.message_list_top_item_activity_remind_icon);

            if (remind.getSender() != null) {
                holder.titleView.setText(remind.getSender().getDisplayName());
            } else {
                holder.titleView.setText("XXX");
            }
            if (remind.getActivity() != null) {
                String title = remind.getActivity().getTitle();
                if (!TextUtils.isEmpty(title)) {
                    String info = String
                            .format(getString(R.string.activity_remind_cancel_info),
                                    title);
                    // For a two-character title found at 8, start is 7 and end is 7 + 2 + 2 = 11.
                    int start = info.lastIndexOf(title) - 1;
                    int end;
                    end = start + 2 + title.length();
                    SpannableString string = new SpannableString(info);
                    ForegroundColorSpan span = new ForegroundColorSpan(
                            getResources().getColor(R.color.main_theme_color));
                    string.setSpan(span, start, end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.infoView.setText(string);
                } else {
                    holder.infoView
                            .setText(String
                                    .format(getString(R.string.activity_remind_cancel_info),
                                            ""));
                }
                holder.detailIcon.setVisibility(View.VISIBLE);
            } else {
                holder.infoView
                        .setText(String
                                .format(getString(R.string.activity_remind_cancel_info),
                                        ""));
                holder.detailIcon.setVisibility(View.INVISIBLE);
            }

            // The reason line uses the empty-reason string when no comment is set.
            holder.commentView.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(remind.getComment())) {
                holder.commentView
                        .setText(String
                                .format(getString(R.string.activity_remind_cancel_reason),
                                        remind.getComment()));
            } else {
                holder.commentView
                        .setText(String
                                .format(getString(R.string.activity_remind_cancel_reason),
                                        getString(R.string.activity_remind_cancel_reason_empty)));
            }
        }

        /**
         * Caches the row's views plus the reminder last bound to it. The click listener reads that
         * reminder at click time.
         */
        private class RemindViewHolder {

            CircleImageView icon;
            TextView titleView;
            TextView infoView;
            TextView timestamp;
            ImageView detailIcon;
            TextView commentView;
            TextView approveButton;
            TextView statusView;

            /**
             * Rebound in every `getView`. It is null only before the first bind.
             */
            ActivityRemind remind;

            /**
             * Handles a tap on a row's icon, which can differ from a tap on the row. Types 0, 1, 3
             * and 10 open the sender's profile instead of the activity.
             */
            View.OnClickListener itemClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (remind != null) {
                        // The `default` label sits before cases 11–13, but Java matches case
                        // labels first, so those three types still reach their own branches.
                        switch (remind.getType()) {
                        case 0:
                        case 1:
                        case 3:
                        case 10:
                            openUserInfo(remind.getSender());
                            break;
                        case 9:
                            openActivityShowList(remind.getActivity());
                            break;

                        case 8:
                        case 14:
                            openTicket(remind);
                            break;
                        // Types 2, 4, 5, 6 and 7, plus any unknown type, open the activity when
                        // present and otherwise show the deleted toast.
                        default:
                            if (remind.getActivity() != null) {
                                openPublishDetail(remind.getActivity());
                            } else {
                                ToastUtils.showToast(R.string.activity_remind_activity_deleted);
                            }
                            break;

                        case 11:
                        case 12:
                            openCheckInDetail(remind.getActivity(), remind.getCheckIn());
                            break;

                        case 13:
                            openPublishDetailFromRemind(
                                    remind.getPublish(), remind.getComment());
                            break;
                        }
                    }
                }
            };
        }
    }

    /**
     * Created with the activity, so it runs on the main thread. It receives the manager's results
     * and also runs `updateRefreshMode`'s delayed posts.
     */
    private Handler remindHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 300024 follows a fetch the manager was asked to make. Its Boolean is passed on as
            // `loadReminds`' clear flag, and the refresh is closed again when that load ends.
            case 300024:
                if (msg.obj instanceof Boolean) {
                    refreshList.onRefreshComplete();
                    // A true value, as after pull-down's `loadRemindList(true)`, makes
                    // `loadReminds` replace the list instead of appending.
                    boolean clear = (Boolean) msg.obj;
                    loadReminds(clear, true);
                }
                break;

            // 300025 with an Integer only stops the refresh spinner. The list is left as it is.
            case 300025:
                if (msg.obj instanceof Integer) {
                    refreshList.onRefreshComplete();
                }
                break;

            // 300046 arrives after `approveActivityAlert`. It hides the indicator and refetches
            // the full list so rows show the new apply status.
            case 300046:
                dismissLoading();
                remindManager.loadRemindList(true);
                break;

            // 300047 carries a Bundle with an error code under "publish_error". The indicator is
            // always hidden, and only 20000001 produces the no-internet toast.
            case 300047:
                if (msg.obj instanceof Bundle) {
                    dismissLoading();
                    Bundle data = (Bundle) msg.obj;
                    int error = data.getInt("publish_error");
                    if (error == 20000001) {
                        ToastUtils.showToast(R.string.common_no_internet);
                    }
                }
                break;
            }
        }
    };
}
