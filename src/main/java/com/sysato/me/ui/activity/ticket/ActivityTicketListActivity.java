/*
 * Shows the tickets of one publish in a pull-to-refresh list, with a header that counts used and
 * unused tickets. The publish comes from the saved state or the launching intent, and without it
 * the screen closes. Pages of ten tickets are read from the PublishManager on a background thread
 * and appended on the UI thread. When no tickets are at hand, the manager is asked to fetch more,
 * and its handler messages then start another read. Pulling down asks the manager for a fresh
 * load, pulling up reads the next page, and tapping a row or an avatar opens the ticket holder's
 * profile.
 */
package com.sysato.me.ui.activity.ticket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.ActivityTicketInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.WZListEmptyView;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityTicketListActivity extends WZActivity implements View.OnClickListener,
                                                                          AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * The publish whose tickets are listed. Every manager call is keyed by its id, and it is saved
     * under "activity_info" so it survives recreation.
     */
    private PublishInfo publishInfo;

    /**
     * Shared manager that stores, counts and loads tickets. This screen registers its handler with
     * it in onCreate and removes it in onDestroy.
     */
    private PublishManager dataManager;

    /**
     * Created in onCreate with the default constructor, so its messages run on the UI thread,
     * where the list views may be touched.
     */
    private TicketEventHandler handler;

    private PullToRefreshListView listView;
    private TextView usedCountView;
    private TextView unusedCountView;

    private TicketListAdapter adapter;
    /**
     * The same list object the adapter holds by reference. Loads change it only inside
     * runOnUiThread, each time followed by notifyDataSetChanged.
     */
    private List<ActivityTicketInfo> tickets;

    /**
     * Lets only the first onResume show the refresh indicator and read the first page. Later
     * resumes only update the counts.
     */
    private boolean needsInitialLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_activity_ticket_list);

        this.dataManager = PublishManager.getInstance();

        this.handler = new TicketEventHandler();
        // The handler is registered before any load is requested, so results of the loads this
        // screen starts can reach it.
        this.dataManager.addListener(this.handler);

        // A recreated screen takes the publish from its own saved state, which onSaveInstanceState
        // writes under the same key as the intent extra.
        if (savedInstanceState != null) {
            this.publishInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
        } else {
            this.publishInfo = (PublishInfo) this.getIntent().getSerializableExtra("activity_info");
        }

        // Without a publish there is no id to query. Finishing inside onCreate keeps onResume,
        // which reads the publish id, from running.
        if (this.publishInfo == null) {
            this.finish();
        } else {
            // The adapter must exist before clearLoadingState, because that method attaches it to
            // the inner ListView.
            this.initAdapter();
            this.clearLoadingState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("activity_info", this.publishInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The counts are re-read on every resume, so the header reflects the manager's current
        // totals each time the screen returns.
        this.updateCounts();

        if (this.needsInitialLoad) {

            this.needsInitialLoad = false;

            // The indicator is started before the read. Passing complete as false means this read
            // does not end the indicator itself.
            PullToRefreshHelper.startRefresh(this.listView, this);

            this.loadTickets(false, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the manager stops delivering messages to a
        // destroyed screen.
        this.dataManager.removeListener(this.handler);
    }

    private void clearLoadingState() {

        this.findViewById(R.id.ticket_list_back_btn).setOnClickListener(this);

        this.listView = (PullToRefreshListView) this.findViewById(R.id.activity_ticket_refresh_list);
        // Starts in pull-down-only mode. updateRefreshMode enables pull-up once the manager
        // reports tickets after the last one shown.
        this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        this.listView.setOnRefreshListener(this);

        RefreshLabelHelper.setPullDownLabels(this.listView, this);
        RefreshLabelHelper.setPullUpLabels(this.listView, this);

        ListView l = this.listView.getRefreshableView();
        l.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        l.setAdapter(this.adapter);
        l.setOnItemClickListener(this);

        // The header becomes the first row. Through the header wrapper, clicks on it report id -1,
        // while ticket rows report their adapter position.
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_ticket_list_header_view, null);
        this.usedCountView = (TextView) headerView.findViewById(R.id.tv_activity_ticket_used_count);
        this.unusedCountView = (TextView) headerView.findViewById(R.id.tv_activity_ticket_unused_count);

        l.addHeaderView(headerView);

        WZListEmptyView emptyView = new WZListEmptyView(this);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setIconResource(R.drawable.list_empty_view_icon);
        this.listView.setEmptyView(emptyView);
    }

    private void initAdapter() {
        this.tickets = new ArrayList<ActivityTicketInfo>();
        this.adapter = new TicketListAdapter(this, this.tickets);
    }

    private void updateCounts() {

        // Unused is derived as total minus used. For example, a total of 20 with 7 used shows 7
        // used and 13 unused.
        int usedCount = this.dataManager.getTicketUsedCount(this.publishInfo.getId());
        int unusedCount = this.dataManager.getTicketTotal(this.publishInfo.getId()) - usedCount;

        // Both string resources are format patterns that take the count as their only argument.
        this.usedCountView.setText(String.format(this.getString(R.string.activity_ticket_used_count), usedCount));
        this.unusedCountView.setText(String.format(this.getString(R.string.activity_ticket_unused_count), unusedCount));
    }

    /**
     * After 100 ms, posted on the list view, this offers pull-up (BOTH) only when the manager has
     * tickets after the last one shown. Otherwise only pull-down is offered.
     */
    private void updateRefreshMode() {

        this.listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (ActivityTicketListActivity.this.dataManager.hasMoreTicket(ActivityTicketListActivity.this.publishInfo.getId(),
                        ActivityTicketListActivity.this.getLastTicketId())) {
                    ActivityTicketListActivity.this.listView.setMode(PullToRefreshBase.Mode.BOTH);
                } else {
                    ActivityTicketListActivity.this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }

    /**
     * Paging cursor: the id of the last shown ticket, or null when the list is empty. A refresh
     * also passes null.
     */
    private Long getLastTicketId() {
        return this.tickets.isEmpty() ? null : this.tickets.get(this.tickets.size() - 1).getId();
    }

    /**
     * Reads up to 10 tickets on a new thread. A refresh reads from the start; otherwise the read
     * starts after the last shown ticket. complete decides whether this read ends the
     * pull-to-refresh indicator.
     */
    private void loadTickets(final boolean refresh, final boolean complete) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                final List<ActivityTicketInfo> loadTickets = ActivityTicketListActivity.this.dataManager.getTicketList(
                        ActivityTicketListActivity.this.publishInfo.getId(),
                        refresh ? null : ActivityTicketListActivity.this.getLastTicketId(), 10);

                // A refresh always posts to the UI, so the old list is cleared even when nothing
                // comes back. A paging read posts only when it got tickets. For example, an empty
                // refresh leaves an empty list, while an empty paging read falls to the else
                // branch.
                if (refresh || (loadTickets != null && !loadTickets.isEmpty())) {

                    ActivityTicketListActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (refresh) {
                                ActivityTicketListActivity.this.tickets.clear();
                            }

                            if (loadTickets != null && !loadTickets.isEmpty()) {
                                ActivityTicketListActivity.this.tickets.addAll(loadTickets);
                            }

                            // The header, the rows and the pull-up mode are updated together after
                            // each change, so they agree.
                            ActivityTicketListActivity.this.updateCounts();
                            ActivityTicketListActivity.this.adapter.notifyDataSetChanged();
                            ActivityTicketListActivity.this.updateRefreshMode();

                            if (complete) {
                                ActivityTicketListActivity.this.listView.onRefreshComplete();
                            }
                        }
                    });
                } else {

                    // nothing more at hand: ask the manager to load more, else just end the refresh
                    if (!ActivityTicketListActivity.this.dataManager.loadTicketList(
                            ActivityTicketListActivity.this.publishInfo.getId(), refresh)) {

                        // When the manager starts no load, no message will follow, so the
                        // indicator is ended here. A started load reports to the handler, which
                        // reads again with complete set to true.
                        ActivityTicketListActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ActivityTicketListActivity.this.updateRefreshMode();

                                if (complete) {
                                    ActivityTicketListActivity.this.listView.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        });

        thread.start();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down does not read directly. It asks the manager for a fresh load, and the list is
        // rebuilt when the handler receives the result with list_refresh set.
        this.dataManager.loadTicketList(this.publishInfo.getId(), true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up reads the next page and ends the indicator once the read finishes.
        this.loadTickets(false, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ticket_list_back_btn:
                this.onBackPressed();
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The lower bound skips the header row's id of -1. Ticket rows pass their index into
        // tickets as the id, because getItemId returns the position.
        if (id >= 0 && id <= this.tickets.size()) {
            if (this.tickets.get((int) id).getUser() != null) {
                Intent intent = new Intent(this, FriendInfoActivity.class);
                intent.putExtra("user_info", this.tickets.get((int) id).getUser());
                this.startActivity(intent);
            }
        }
    }

    /**
     * Adapter over the activity's own ticket list. Item ids are positions, which onItemClick uses
     * as indexes.
     */
    private class TicketListAdapter extends BaseAdapter {

        private Context context;
        private List<ActivityTicketInfo> tickets;

        public TicketListAdapter(Context context, List<ActivityTicketInfo> tickets) {
            this.context = context;
            this.tickets = tickets;
        }

        @Override
        public int getCount() {
            return this.tickets.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            return position < this.tickets.size() ? this.tickets.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TicketViewHolder holder;

            // A new row view gets a holder stored as its tag, and recycled rows reuse that holder.
            // This way the child views are looked up once per row view.
            if (convertView == null) {

                holder = new TicketViewHolder();

                convertView = LayoutInflater.from(this.context).inflate(R.layout.layout_ticket_list_item_view, null);

                convertView.setTag(holder);

                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_activity_ticket_user_avatar);
                // The holder handles avatar taps itself, using whichever ticket it was last bound
                // to.
                holder.avatarView.setOnClickListener(holder);

                holder.nameView = (TextView) convertView.findViewById(R.id.tv_activity_ticket_user_name);

                holder.useTimeView = (TextView) convertView.findViewById(R.id.tv_activity_ticket_use_time);

                holder.statusView = (TextView) convertView.findViewById(R.id.tv_activity_ticket_status);

            } else {
                holder = (TicketViewHolder) convertView.getTag();
            }

            String avatar = null;
            String name = null;
            boolean used = false;
            String useTime = null;

            if (position < this.tickets.size()) {
                ActivityTicketInfo ticket = this.tickets.get(position);

                // Current user data from FriendManager is preferred, and the copy inside the
                // ticket is the fallback. A ticket without a user leaves the name and avatar null.
                if (ticket.getUser() != null) {
                    UserInfo user = FriendManager.getInstance().getUserInfo(ticket.getUser().getUserId());

                    if (user != null) {
                        avatar = user.getThumbnailUrl();
                        name = user.getDisplayName();
                    } else {
                        avatar = ticket.getUser().getThumbnailUrl();
                        name = ticket.getUser().getDisplayName();
                    }
                }

                // The ISO use time is reformatted with a pattern taken from resources. Tickets
                // without a use time keep useTime null.
                if (!TextUtils.isEmpty(ticket.getUsedTime())) {
                    useTime = DateUtils.formatDate(DateUtils.parseIsoDate(ticket.getUsedTime()),
                            ActivityTicketListActivity.this.getString(R.string.activity_ticket_used_time));
                }

                used = ticket.isUsed();

                holder.ticketInfo = ticket;
            } else {
                // Clearing the bound ticket keeps a recycled holder from opening the previous
                // row's user.
                holder.ticketInfo = null;
            }

            // The tag holds the avatar URL last requested for this image view, so an unchanged URL
            // skips reloading. A changed URL first cancels any pending load, so an older image
            // cannot land on a reused row.
            String tag = (String) holder.avatarView.getTag();

            if (tag == null || !tag.equals(avatar)) {
                ImageLoader loader = ImageLoader.getInstance();
                loader.cancelDisplayTask(holder.avatarView);
                loader.displayImage(avatar, holder.avatarView, ImageLoaderConfig.userAvatarOptions);

                holder.avatarView.setTag(avatar);
            }

            holder.nameView.setText(name);

            // A ticket shows as used only when it is flagged used and has a formatted time.
            // Otherwise it shows as valid, with the time hidden and the status view not selected.
            if (!used || TextUtils.isEmpty(useTime)) {
                holder.useTimeView.setVisibility(View.GONE);
                holder.statusView.setSelected(false);
                holder.statusView.setText(R.string.activity_ticket_status_valid);
            } else {
                holder.useTimeView.setVisibility(View.VISIBLE);
                holder.useTimeView.setText(useTime);
                holder.statusView.setSelected(true);
                holder.statusView.setText(R.string.activity_ticket_status_used);
            }

            return convertView;
        }

        private class TicketViewHolder implements View.OnClickListener {

            public CircleImageView avatarView;
            public TextView nameView;
            public TextView useTimeView;
            public TextView statusView;

            /**
             * The ticket bound at the last getView, or null when the position was out of range.
             */
            public ActivityTicketInfo ticketInfo;

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_activity_ticket_user_avatar:

                        if (this.ticketInfo != null && ticketInfo.getUser() != null) {
                            Intent intent = new Intent(TicketListAdapter.this.context, FriendInfoActivity.class);
                            intent.putExtra("user_info", this.ticketInfo.getUser());
                            TicketListAdapter.this.context.startActivity(intent);
                        }

                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Acts only on bundles whose publish_id matches this screen's publish, so results for other
     * publishes are ignored. A missing id reads as -1.
     */
    private class TicketEventHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // ticket list loaded
                case 300101:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;

                        if (bundle.getLong("publish_id", -1) == ActivityTicketListActivity.this.publishInfo.getId()) {
                            // A success reads again from the manager with complete set to true.
                            // The bundle's list_refresh flag decides whether the result replaces
                            // the list or is appended.
                            ActivityTicketListActivity.this.loadTickets(bundle.getBoolean("list_refresh", false), true);
                        }
                    }

                    break;

                // ticket list failed to load
                case 300102:

                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;

                        if (bundle.getLong("publish_id", -1) == ActivityTicketListActivity.this.publishInfo.getId()) {
                            // A failure shows a generic error and ends the refresh indicator.
                            ToastUtils.showToast(R.string.alert_error_info_unknow_error);
                            ActivityTicketListActivity.this.listView.onRefreshComplete();
                        }

                    }
                    break;

                default:
                    break;
            }
        }
    }
}
