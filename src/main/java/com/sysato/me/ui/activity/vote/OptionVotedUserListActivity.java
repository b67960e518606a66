/*
 * Lists the users who voted for one option of a vote, with a header showing that option's vote
 * count, pull-down refresh and pull-up paging. onCreate restores the vote and the option id from
 * saved state or the intent, and finishes when the vote has no options. Otherwise it builds the
 * data before the views and sets the title. The first onResume calls loadVoters, which reads a
 * page of cached voters off the main thread. When the cache has nothing, loadVoters asks
 * PublishManager to fetch from the server, and VoterEventHandler calls loadVoters again once the
 * manager reports that fetch for this option. updateRefreshMode then enables pull-up only while
 * more voters remain.
 */
package com.sysato.me.ui.activity.vote;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.selnevo.image.circle.CircleImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.config.ImageLoaderConfig;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.VoteUser;
import com.sysato.me.model.vo.WZVoteOption;
import com.sysato.me.ui.activity.common2.DefaultErrorInfo;
import com.sysato.me.ui.activity.friend.FriendInfoActivity;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.base.PullToRefreshHelper;
import com.sysato.me.ui.view.RefreshLabelHelper;

import java.util.ArrayList;
import java.util.List;

public class OptionVotedUserListActivity extends WZActivity
                                         implements OnClickListener, OnRefreshListener2<ListView> {
    
    private TextView titleView;
    private TextView votedCountView;
    private PullToRefreshListView refreshList;
    
    private VoterEventHandler voteHandler;
    private ListView listView;
    private PublishManager voteManager;
    /**
     * The option whose voters are shown. It is -1 before resolution and is replaced by the first
     * option's id when neither saved state nor the intent supplies one.
     */
    private long optionId;
    private List<VoteUser> voters;
    private VoterAdapter adapter;
    private PublishInfo voteInfo;
    /**
     * Set by initData so that the first onResume starts a load; cleared there so that later
     * resumes do not load again.
     */
    private boolean needsRefresh;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voted_user_list);
        
        voteManager = PublishManager.getInstance();
        
        voteHandler = new VoterEventHandler();
        voteManager.addListener(voteHandler);
        
        // Saved state takes precedence over the intent, so after recreation the screen keeps the
        // vote stored by onSaveInstanceState.
        if (savedInstanceState != null) {
            voteInfo = (PublishInfo) savedInstanceState.getSerializable("vote_info");
        } else {
            voteInfo = (PublishInfo) getIntent().getSerializableExtra("vote_info");
        }
        
        // Without options there is nothing to show, and the first-option fallback below would
        // fail, so the activity closes right away.
        if (voteInfo == null || voteInfo.getVoteOptions() == null || voteInfo.getVoteOptions().isEmpty()) {
            this.finish();
        } else {
            String title = null;
            if (savedInstanceState != null) {
                optionId = savedInstanceState.getLong("option_id", -1);
            } else {
                optionId = getIntent().getLongExtra("option_id", -1);
            }
            
            // fall back to the first option
            if (optionId == -1) {
                optionId = voteInfo.getVoteOptions().get(0).getId();
            }
            
            // initData must run first, because initViews hands the adapter to the list view. The
            // loop below writes into votedCountView, which only exists after initViews.
            initData();
            initViews();
            
            // 1-based position of the option, used when it has no title
            int index = 1;
            // Counts options until it reaches the one with optionId. For ids 7, 9 and 11 with
            // optionId 9, the loop stops with index 2. When no id matches, index ends one past the
            // option count and the header count stays unset.
            for (WZVoteOption voteOption : voteInfo.getVoteOptions()) {
                if (voteOption.getId() != optionId) {
                    index++;
                    continue;
                }
                
                // An option with media files takes the media description as its title, otherwise
                // its name; an empty result falls back to the numbered title below.
                if (voteOption.getMedia_files() != null) {
                    title = voteOption.getMedia_files().getDescription();
                } else {
                    title = voteOption.getName();
                }
                votedCountView.setText(String.format(
                        getString(R.string.option_voted_count), voteOption.getCount()));
                break;
            }
            
            if (TextUtils.isEmpty(title)) {
                titleView.setText(String.format(
                        getString(R.string.activity_title_voted_user_list), index));
            } else {
                titleView.setText(title);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (needsRefresh) {
            needsRefresh = false;
            // Starts the refresh display, then loads with withPullToRefresh false, so this call
            // never runs onRefreshComplete itself; only the handler-driven reload passes true.
            PullToRefreshHelper.startRefresh(refreshList, this);
            loadVoters(false, false);
        }
    }
    
    @Override
    protected void onDestroy() {
        voteManager.removeListener(voteHandler);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("vote_info", voteInfo);
        outState.putLong("option_id", optionId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.voted_user_list_back_btn:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down skips the cache and asks the server for the list from the start. The result
        // comes back through VoterEventHandler, which reloads using the bundle's list_refresh
        // flag.
        voteManager.loadVoteUserList(optionId, true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up pages on from the last shown voter, using cached voters when present and a
        // server request otherwise.
        loadVoters(false, true);
    }
    
    private void initViews() {
        findViewById(R.id.voted_user_list_back_btn).setOnClickListener(this);
        
        titleView = (TextView) findViewById(R.id.tv_voted_user_list_title);
        
        refreshList = (PullToRefreshListView) findViewById(R.id.voted_user_list_pull_refresh_list);
        RefreshLabelHelper.setPullDownLabels(refreshList, this);
        RefreshLabelHelper.setPullUpLabels(refreshList, this);
        refreshList.setOnRefreshListener(this);
        // Starts with pull-down only; updateRefreshMode switches to both directions once more
        // voters are known to exist.
        refreshList.setMode(Mode.PULL_FROM_START);
        
        listView = refreshList.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id comes from getItemId, which is the position in voters. The header view added
                // below reports a negative id through ListView's header wrapper, so taps on it are
                // ignored here.
                if (id < 0 || id >= voters.size()) return;
                
                VoteUser voteUser = voters.get((int) id);
                if (voteUser.getUser() != null) {
                    Intent intent = new Intent(OptionVotedUserListActivity.this, 
                            FriendInfoActivity.class);
                    intent.putExtra("user_info", voteUser.getUser());
                    startActivity(intent);
                }
            }
        });
        
        // The header is inflated with no parent, so it is not attached to anything until
        // addHeaderView.
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_option_voted_count_header_view,
                null);
        listView.addHeaderView(headerView);
        votedCountView = (TextView) headerView.findViewById(R.id.tv_option_voted_count);
    }
    
    private void initData() {
        this.needsRefresh = true;
        this.voters = new ArrayList<VoteUser>();
        this.adapter = new VoterAdapter();
    }
    
    /**
     * Returns the id of the last voter shown, which serves as the paging cursor; null on an empty
     * list means start from the beginning.
     */
    private Long lastVoterId() {
        return this.voters.isEmpty() ? null :
            this.voters.get(this.voters.size() - 1).getId();
    }
    
    private void loadVoters(final boolean reload, final boolean withPullToRefresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread. A reload ignores the cursor and reads the first page
                // of up to 20 cached voters; otherwise it reads the next 20 after the last voter
                // shown.
                final List<VoteUser> items = voteManager.getVoteUserList(
                        optionId, reload ? null : lastVoterId(), 20);
                
                // nothing cached: request from server, results arrive via the handler
                if (!reload && (items == null || items.isEmpty())) {
                    // The second argument is true only when nothing is shown yet, so the server
                    // fetch starts from the beginning. A false return means no request was made,
                    // so the refresh state is settled here; on true the handler finishes the work
                    // later.
                    if (!voteManager.loadVoteUserList(optionId, lastVoterId() == null)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateRefreshMode();
                                if (withPullToRefresh) {
                                    refreshList.onRefreshComplete();
                                }
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A reload replaces the list and refreshes the header from the
                            // manager's total; with an empty page the list ends up empty.
                            if (reload) {
                                voters.clear();
                                votedCountView.setText(String.format(
                                        getString(R.string.option_voted_count), voteManager.getVoteTotal(optionId)));
                            }
                            
                            if (items == null || items.isEmpty()) {
                                // nothing to add. Do nothing
                            } else {
                                voters.addAll(items);
                            }
                            adapter.notifyDataSetChanged();
                            updateRefreshMode();
                            
                            if (withPullToRefresh) {
                                refreshList.onRefreshComplete();
                            }
                        }
                    });
                }
            }
        }).start();
    }
    
    private void updateRefreshMode() {
        // Posted on the list view with a 100 ms delay, so it runs on the main thread after the
        // current update. The mode is BOTH while hasMoreVoteUser finds voters beyond the last one
        // shown.
        refreshList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (voteManager.hasMoreVoteUser(optionId, lastVoterId())) {
                    refreshList.setMode(Mode.BOTH);
                } else {
                    refreshList.setMode(Mode.PULL_FROM_START);
                }
            }
        }, 100);
    }
    
        
    /**
     * Runs on the main thread's looper. Events for other options are ignored by comparing
     * vote_option_id with optionId, which reads as -1 when the key is missing.
     */
    private class VoterEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // voter list loaded
                case 300089:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        
                        if (bundle.getLong(
                                "vote_option_id", -1) == optionId) {
                            
                            loadVoters(
                                    bundle.getBoolean("list_refresh", false), true);
                        }
                    }
                    break;
                    
                // voter list load failed
                case 300090:
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        
                        if (bundle.getLong(
                                "vote_option_id", -1) == optionId) {
                            
                            // Ends the refresh and shows the message DefaultErrorInfo gives for
                            // publish_error (-1 if absent), with the given string resource passed
                            // to getErrorMessage.
                            refreshList.onRefreshComplete();
                            
                            int errorCode = bundle.getInt(
                                    "publish_error", -1);
                            ToastUtils.showToast(
                                    new DefaultErrorInfo(errorCode, OptionVotedUserListActivity.this).getErrorMessage(
                                            R.string.alert_error_info_client_404_error));
                        }
                    }
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    private class VoterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return voters.size();
        }

        @Override
        public Object getItem(int position) {
            return voters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself, which the item click handler then uses as an index into
            // voters.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VoterViewHolder holder = null;
            
            if (convertView == null) {
                convertView = LayoutInflater.from(OptionVotedUserListActivity.this).inflate(R.layout.layout_voted_user, null);
                holder = new VoterViewHolder();
                holder.avatarView = (CircleImageView) convertView.findViewById(R.id.voted_user_icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.voted_user_name);
                holder.timeView = (TextView) convertView.findViewById(R.id.voted_timestamp);
                convertView.setTag(holder);
            } else {
                holder = (VoterViewHolder) convertView.getTag();
            }
            
            VoteUser voteUser = voters.get(position);
            
            String timeLabel = voteUser.getDisplayCreateTime(OptionVotedUserListActivity.this);
            String avatarUrl = null;
            String nameLabel = null;
            
            if (voteUser.getUser() != null) {
                avatarUrl = voteUser.getUser().getThumbnailUrl();
                nameLabel = voteUser.getUser().getDisplayName();
            }
            
            // reload the avatar only when the shown url changes
            String oldAvatarUrl = (String) holder.avatarView.getTag();
            // The avatar view's tag holds the url it last loaded. For a recycled row that showed
            // url A, a user with url A skips the reload, while url B cancels the pending load and
            // displays B. An empty url on either side always reloads.
            if (TextUtils.isEmpty(oldAvatarUrl) || TextUtils.isEmpty(avatarUrl)
                || !oldAvatarUrl.equals(avatarUrl)) {
                ImageLoader loader = ImageLoader.getInstance();
                loader.cancelDisplayTask(holder.avatarView);
                loader.displayImage(avatarUrl, holder.avatarView, ImageLoaderConfig.userAvatarOptions);
                holder.avatarView.setTag(avatarUrl);
            }
            holder.nameView.setText(nameLabel);
            holder.timeView.setText(timeLabel);
            
            return convertView;
        }
        
        
        /**
         * Caches a row's child views on the row's tag, so recycled rows skip findViewById.
         */
        private class VoterViewHolder {
            CircleImageView avatarView;
            TextView nameView;
            TextView timeView;
        }
        
        
    }
    
}
