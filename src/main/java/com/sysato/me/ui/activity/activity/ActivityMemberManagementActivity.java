/*
 * Lets the user pick members of one published activity and submit them with a typed reason through
 * PublishManager. Members are read on a background thread from the manager, the logged-in user is
 * dropped, and the result fills allMembers. The search box filters allMembers into
 * filteredMembers, which backs the pull-to-refresh list. Picking a member toggles entries in
 * selectedMembers and selectedMemberMap, which change together and drive the horizontal avatar
 * strip and the nav bar button label. Reload and submit results arrive as messages on
 * MessageHandler, which is registered with the manager in onCreate and removed in onDestroy.
 */
package com.sysato.me.ui.activity.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.sysato.me.account.AccountManager;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.ui.activity.common2.ActivityErrorInfo;
import com.sysato.me.ui.base.DisplayUtils;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.ReasonDialog;
import com.sysato.me.ui.view.RefreshLabelHelper;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityMemberManagementActivity extends WZActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    private NavBarView navBar;
    private HorizontalListView selectedListView;
    private PullToRefreshListView pullToRefreshListView;
    private ListView listView;
    private EditText quickSearchEditText;
    private View quickSearchClearButton;
    private View selectedLayout;

    /**
     * Set by clearLoadingState so the first onResume runs one load. onResume clears it, so later
     * resumes do not reload; later reloads come from manager messages.
     */
    private boolean needsRefresh;

    private PublishManager activityDataManager;
    private PublishInfo activityInfo;
    private MessageHandler messageHandler;

    /**
     * Backing list of memberAdapter. The adapter holds this same instance, so after
     * clearLoadingState it is cleared and refilled in place, never reassigned.
     */
    private List<ActivityMemberInfo> filteredMembers;
    /**
     * Keeps the pick order for the avatar strip. It always holds the same members as
     * selectedMemberMap, which gives the fast by-id lookups.
     */
    private List<ActivityMemberInfo> selectedMembers;
    /**
     * Full list from the latest load, minus the logged-in user. filterMembers synchronizes on it.
     */
    private List<ActivityMemberInfo> allMembers;
    private Map<Long, ActivityMemberInfo> selectedMemberMap;

    private BaseAdapter memberAdapter;
    private BaseAdapter selectedAdapter;

    private TextWatcher searchTextWatcher;
    private AdapterView.OnItemClickListener selectedItemClickListener;


    //region 生命周期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_member_management);

        // The listener is registered before the null check below, so an early finish() still
        // relies on onDestroy to remove it.
        messageHandler = new MessageHandler();
        activityDataManager = PublishManager.getInstance();
        activityDataManager.addListener(messageHandler);

        // Saved state takes precedence over the intent, so a recreated screen keeps the same
        // activity.
        if (savedInstanceState != null) {
            activityInfo = (PublishInfo) savedInstanceState.getSerializable("activity_info");
        } else {
            activityInfo = (PublishInfo) getIntent().getSerializableExtra("activity_info");
        }

        if (activityInfo == null) {
            finish();
            return;
        }

        // Must run before initViews, because initViews attaches the adapters, watcher and click
        // listener created here.
        clearLoadingState();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first load happens here, not in onCreate. Focus moves to the nav bar title first, so
        // the search field is not left focused.
        if (needsRefresh) {
            needsRefresh = false;
            navBar.requestTitleFocus();
            loadMembers(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("activity_info", activityInfo);
    }

    @Override
    protected void onDestroy() {
        activityDataManager.removeListener(messageHandler);
        super.onDestroy();
    }

    //endregion


    //region View接口回调

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.quick_search_editview_clear:
            quickSearchEditText.setText("");
            break;

        default:
            break;
        }
    }
    //endregion


    //region 事件接口回调

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The search view is a list header, so positions are offset by one. The id comes from
        // getItemId, which is the index in filteredMembers, and ListView reports a negative id for
        // the header. Example: the first member sits at position 1 with id 0. A tap toggles that
        // member's selection.
        if (id < 0 || id >= filteredMembers.size()) {
            return;
        }

        ActivityMemberInfo info = filteredMembers.get((int) id);
        if (selectedMemberMap.containsKey(info.getId())) {
            deselectMember(info);
        } else {
            selectMember(info);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down passes true and pull-up passes false to loadApplyMembers. The outcome returns
        // as a message to MessageHandler, not as a return value.
        activityDataManager.loadApplyMembers(activityInfo, true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        activityDataManager.loadApplyMembers(activityInfo, false);
    }

    //endregion


    private void clearLoadingState() {
        // Builds the lists, adapters and listeners. The adapters keep references to
        // filteredMembers, selectedMembers and selectedMemberMap, so those instances must stay the
        // same for the screen's life.
        needsRefresh = true;
        filteredMembers = new ArrayList<ActivityMemberInfo>();
        selectedMembers = new ArrayList<ActivityMemberInfo>();
        selectedMemberMap = new HashMap<Long, ActivityMemberInfo>();

        allMembers = new ArrayList<ActivityMemberInfo>();

        memberAdapter = new SelectableMemberAdapter(this, filteredMembers, selectedMemberMap);
        selectedAdapter = new SelectedMemberAdapter(this, selectedMembers);

        searchTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit reruns the filter on the trimmed text. The clear button shows only
                // while that text is non-empty.
                String keyword = charSequence.toString().trim();
                ActivityMemberManagementActivity.this.filterMembers(keyword);

                ActivityMemberManagementActivity.this.quickSearchClearButton
                    .setVisibility(TextUtils.isEmpty(keyword) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        selectedItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The strip has no header, so id is directly the index into selectedMembers.
                if (id < 0 || id >= selectedMembers.size()) {
                    return;
                }

                deselectMember(selectedMembers.get((int) id));
            }
        };
    }

    private void initViews() {
        // Inflated apart from the layout and added as a list header, so it scrolls with the
        // members and shifts item positions by one.
        View quickSearchView = LayoutInflater.from(this).inflate(R.layout.layout_list_quick_search_view, null);

        quickSearchEditText = (EditText) quickSearchView.findViewById(R.id.quick_search_editview);
        quickSearchEditText.addTextChangedListener(searchTextWatcher);

        quickSearchClearButton = quickSearchView.findViewById(R.id.quick_search_editview_clear);
        quickSearchClearButton.setOnClickListener(this);

        navBar = (NavBarView) findViewById(R.id.nbv_activity_member_manager);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityMemberManagementActivity.this.onBackPressed();
            }
        });
        navBar.setRightBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showRemoveDialog();
            }
        });

        // Stays hidden until a load returns at least one member.
        navBar.setRightBtnVisibility(View.GONE);

        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.rlv_activity_member_manager);
        // Starts with pull-down only. loadMembers switches to BOTH when hasActivityMembers is true
        // for this activity.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        pullToRefreshListView.setOnRefreshListener(this);

        // Labels are set for both directions, so pull-up is ready when the mode becomes BOTH.
        RefreshLabelHelper.setPullDownLabels(pullToRefreshListView, this);
        RefreshLabelHelper.setPullUpLabels(pullToRefreshListView, this);

        listView = pullToRefreshListView.getRefreshableView();
        listView.setOnItemClickListener(this);

        listView.addHeaderView(quickSearchView);
        listView.setHeaderDividersEnabled(false);

        listView.setAdapter(memberAdapter);

        // Returning false leaves the touch to the list for scrolling and clicks. Every touch still
        // hides the keyboard and moves focus to the title.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onContentTouched();
                return false;
            }
        });

        selectedLayout = findViewById(R.id.ll_activity_member_selected);

        selectedListView = (HorizontalListView) findViewById(R.id.hlv_activity_member_selected);
        selectedListView.setAdapter(selectedAdapter);
        selectedListView.setOnItemClickListener(selectedItemClickListener);

        // The strip stays hidden until the first selection.
        selectedLayout.setVisibility(View.GONE);
    }

    private void onContentTouched() {
        hideKeyboard();
        navBar.requestTitleFocus();
    }

    /**
     * Case-sensitive substring match on getDisplayName; an empty keyword restores all members.
     * Example: "an" keeps "Dan" but not "Anne". filteredMembers is refilled in place so
     * memberAdapter sees the change.
     */
    private void filterMembers(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            synchronized (allMembers) {
                List<ActivityMemberInfo> result = new ArrayList<ActivityMemberInfo>();

                for (ActivityMemberInfo info : allMembers) {
                    if (info.getDisplayName().contains(keyword)) {
                        result.add(info);
                    }
                }

                filteredMembers.clear();
                filteredMembers.addAll(result);

                memberAdapter.notifyDataSetChanged();
            }
        } else {
            filteredMembers.clear();
            filteredMembers.addAll(allMembers);
            memberAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Ignores a member whose id is already selected. Otherwise it adds to both collections, sets
     * the label from the count format, and shows the strip on the first pick. Example: a third
     * pick formats the label with 3.
     */
    private void selectMember(ActivityMemberInfo member) {
        if (!selectedMemberMap.containsKey(member.getId())) {
            selectedMembers.add(member);
            selectedMemberMap.put(member.getId(), member);
            navBar.setRightBtnText(String.format(getString(R.string.activity_member_management_remove_count),
                selectedMembers.size()));

            memberAdapter.notifyDataSetChanged();

            if (selectedLayout.getVisibility() != View.VISIBLE) {
                selectedLayout.setVisibility(View.VISIBLE);
            }

            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the member from the map by id and from the list by equals. When the last one goes,
     * the strip hides and the label uses the plain remove string.
     */
    private void deselectMember(ActivityMemberInfo user) {
        if (selectedMemberMap.containsKey(user.getId())) {
            selectedMembers.remove(user);
            selectedMemberMap.remove(user.getId());

            if (selectedMemberMap.isEmpty()) {
                selectedLayout.setVisibility(View.GONE);
                navBar.setRightBtnText(String.format(getString(R.string.activity_member_management_remove),
                    selectedMembers.size()));
            } else {
                navBar.setRightBtnText(String.format(getString(R.string.activity_member_management_remove_count),
                    selectedMembers.size()));
            }

            memberAdapter.notifyDataSetChanged();
            selectedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads members off the main thread, then applies them on the UI thread. refresh says whether
     * a pull-to-refresh spinner must be stopped.
     */
    private void loadMembers(final boolean refresh) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ActivityMemberInfo> list = activityDataManager.getActivityMembers(activityInfo.getId());

                // 排除当前登录用户
                for (ActivityMemberInfo member : list != null ? list : new ArrayList<ActivityMemberInfo>()) {
                    if (member.userInfo.getUserId() == AccountManager.getInstance().getUserId()) {
                        list.remove(member);
                        break;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        allMembers.clear();
                        if (list == null || list.isEmpty()) {
                            navBar.setRightBtnVisibility(View.GONE);
                        } else {
                            allMembers.addAll(list);
                            navBar.setRightBtnVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
                        }

                        // Reapplies the current search text, so a reload keeps an active filter.
                        if (quickSearchEditText.getText().toString().trim().length() > 0) {
                            filterMembers(quickSearchEditText.getText().toString().trim());
                        } else {
                            filteredMembers.clear();
                            filteredMembers.addAll(allMembers);
                            memberAdapter.notifyDataSetChanged();
                        }

                        // Rebuilds the selection from the new list. Members whose ids are still
                        // present are re-selected through selectMember, which updates the label,
                        // strip and adapters. If none remain, the strip hides.
                        if (!selectedMemberMap.isEmpty()) {
                            List<ActivityMemberInfo> selected = new ArrayList<ActivityMemberInfo>();
                            for (ActivityMemberInfo member : allMembers) {
                                if (selectedMemberMap.containsKey(member.getId())) {
                                    selected.add(member);
                                }
                            }

                            // Both collections are cleared first, because selectMember skips ids
                            // already in the map.
                            selectedMembers.clear();
                            selectedMemberMap.clear();

                            if (!selected.isEmpty()) {
                                for (ActivityMemberInfo member : selected) {
                                    selectMember(member);
                                }
                            } else {
                                selectedLayout.setVisibility(View.GONE);

                                selectedAdapter.notifyDataSetChanged();
                            }
                        }

                        if (refresh) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        // Pull-up is enabled only when hasActivityMembers is true for this
                        // activity. The mode is set in a posted runnable, so it runs after the
                        // current UI work.
                        pullToRefreshListView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (activityDataManager.hasActivityMembers(activityInfo.getId())) {
                                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                                } else {
                                    pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                            }
                        });
                    }
                });
            }
        });

        thread.start();
    }

    /**
     * Does nothing when no member is selected. 108 is passed to setMaxBytes. Only a non-empty
     * reason dismisses the dialog, shows loading, and sends the selected members with the reason
     * to approveMembers. The outcome arrives as message 300103 or 300104.
     */
    private void showRemoveDialog() {
        if (selectedMembers.isEmpty()) {
            return;
        }

        new ReasonDialog(this)
            .setTitle(getString(R.string.activity_member_management_remove_reason))
            .setHint(getString(R.string.activity_member_management_remove_reason_input_hint)).setMaxBytes(108)
            .setOkListener(new ReasonDialog.ReasonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    String reason = ((ReasonDialog) dialog).getInputText();
                    if (!TextUtils.isEmpty(reason)) {
                        dialog.dismiss();
                        showLoading();

                        activityDataManager.approveMembers(activityInfo.getId(), selectedMembers, reason);
                    }
                }
            }).show();
    }


    /**
     * Feeds the avatar strip from the shared selectedMembers list, so list changes appear after
     * notifyDataSetChanged.
     */
    private class SelectedMemberAdapter extends BaseAdapter {

        private Context context;
        private List<ActivityMemberInfo> members;
        private int verticalPadding;
        private int horizontalPadding;

        public SelectedMemberAdapter(Context context, List<ActivityMemberInfo> members) {
            this.context = context;
            this.members = members;

            // Paddings are converted from dp to pixels once, here, for reuse in every getView.
            verticalPadding = DisplayUtils.dpToPx(context, 7.0F);
            horizontalPadding = DisplayUtils.dpToPx(context, 10.0F);
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            if (i < 0 && i >= members.size()) {
                return null;
            }

            return members.get(i);
        }

        /**
         * Returns the position itself. The strip's click listener uses this id as its index into
         * selectedMembers.
         */
        @Override
        public long getItemId(int i) {
            if (i < 0 && i >= members.size()) {
                return -1;
            }

            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView = view;

            // New cells are plain 50dp UserAvatarViews. Recycled cells are reused and cast back to
            // UserAvatarView.
            if (itemView == null) {
                UserAvatarView avatarView = new UserAvatarView(context);
                int avatarSize = DisplayUtils.dpToPx(context, 50.0F);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(avatarSize, avatarSize);
                avatarView.setLayoutParams(params);

                itemView = avatarView;
            }

            // Outer edges get full horizontal padding and inner edges get half. Neighbours
            // therefore meet with one full gap. Example: 10dp padding gives the first item 10dp
            // left and 5dp right, and two neighbours are 5+5=10dp apart. A single item takes the
            // first branch.
            if (i == 0) {
                itemView.setPadding(horizontalPadding, verticalPadding, horizontalPadding / 2, verticalPadding);
            } else if (i == members.size() - 1) {
                itemView.setPadding(horizontalPadding / 2, verticalPadding, horizontalPadding, verticalPadding);
            } else {
                itemView.setPadding(horizontalPadding / 2, verticalPadding, horizontalPadding / 2, verticalPadding);
            }

            ActivityMemberInfo member = (ActivityMemberInfo) getItem(i);
            UserInfo info = member != null ? member.userInfo : null;

            ((UserAvatarView) itemView).setUserInfo(info);
            return itemView;
        }
    }
    /**
     * Builds rows for filteredMembers, reading each row's selection mark from the shared
     * selectedMemberMap.
     */
    private class SelectableMemberAdapter extends BaseAdapter {

        private Context context;
        private List<ActivityMemberInfo> members;
        private Map<Long, ActivityMemberInfo> selectedMap;

        public SelectableMemberAdapter(Context context, List<ActivityMemberInfo> members,
                                       Map<Long, ActivityMemberInfo> selectedMap) {
            this.context = context;
            this.members = members;
            this.selectedMap = selectedMap;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int i) {
            if (i < 0 && i >= members.size()) {
                return null;
            }

            return members.get(i);
        }

        /**
         * Returns the position itself, which onItemClick uses as its index into filteredMembers.
         */
        @Override
        public long getItemId(int i) {
            if (i < 0 && i >= members.size()) {
                return -1;
            }

            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView = view;
            ViewHolder viewHolder = null;

            // The tag holds the looked-up child views, so recycled rows skip findViewById.
            if (itemView == null) {
                viewHolder = new ViewHolder();

                itemView = LayoutInflater.from(context).inflate(R.layout.layout_activity_management_member_item, null);
                itemView.setTag(viewHolder);

                viewHolder.selectBox = (ImageView) itemView.findViewById(R.id.iv_activity_member_manage_select);
                viewHolder.avatarView = (UserAvatarView) itemView.findViewById(R.id.uav_activity_member_manage_user_avatar);
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.tv_activity_member_manage_user_name);
                viewHolder.timeView = (TextView) itemView.findViewById(R.id.tv_activity_member_manage_user_joined_time);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            ActivityMemberInfo memberInfo = (ActivityMemberInfo) getItem(i);
            // Defaults are unselected with null text, so a missing member clears a recycled row.
            boolean selected = false;
            String name = null;
            UserInfo userInfo = null;
            String timeText = null;

            if (memberInfo != null) {
                selected = selectedMap.containsKey(memberInfo.getId());
                userInfo = memberInfo.userInfo;

                if (userInfo != null) {
                    // A non-empty friend alias takes the place of the display name.
                    name = FriendManager.getInstance().getAlias(userInfo.getUserId());
                    if (TextUtils.isEmpty(name)) {
                        name = userInfo.getDisplayName();
                    }
                }

                // createTime is parsed as an ISO date and shown as relative time inside the
                // enroll-time format.
                Date date = DateUtils.parseIsoDate(memberInfo.createTime);
                timeText = String.format(context.getString(R.string.activity_enroll_time),
                    DateUtils.formatRelativeTime(date));
            }

            viewHolder.selectBox.setSelected(selected);

            viewHolder.avatarView.setUserInfo(userInfo);
            viewHolder.nameView.setText(name);
            viewHolder.timeView.setText(timeText);

            return itemView;
        }

        private class ViewHolder {
            ImageView selectBox;
            UserAvatarView avatarView;
            TextView nameView;
            TextView timeView;
        }
    }

    /**
     * Each case acts only when msg.obj is a Bundle whose publish_id matches this activity's id. A
     * missing id reads as -1.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 300020 reloads the members and, through refresh=true, stops the spinner.
            case 300020:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    long activityId = bundle.getLong("publish_id", -1);
                    if (activityInfo.getId() == activityId) {
                        loadMembers(true);
                    }
                }
                break;

            // 300021 stops the spinner if it is running. Only error code 20000001 also shows the
            // no-internet toast.
            case 300021:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    long activityId = bundle.getLong("publish_id", -1);
                    if (activityInfo.getId() == activityId) {
                        int errorCode = bundle.getInt("publish_error");
                        if (pullToRefreshListView.isRefreshing()) {
                            pullToRefreshListView.onRefreshComplete();
                        }

                        if (errorCode == 20000001) {
                            ToastUtils.showToast(R.string.common_no_internet);
                        }
                    }
                }
                break;

            // 300103 completes the submit started in showRemoveDialog by dropping the loading view
            // and closing the screen.
            case 300103:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    long activityId = bundle.getLong("publish_id", -1);
                    if (activityInfo.getId() == activityId) {
                        dismissLoading();
                        finish();
                    }
                }
                break;

            // 300104 keeps the screen open and toasts the ActivityErrorInfo message for the code,
            // passing the unknown-error string to getErrorMessage.
            case 300104:
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    long activityId = bundle.getLong("publish_id", -1);
                    if (activityInfo.getId() == activityId) {
                        dismissLoading();

                        int errorCode = bundle.getInt("publish_error");
                        ActivityErrorInfo errorInfo = new ActivityErrorInfo(errorCode, ActivityMemberManagementActivity.this);
                        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_error_info_unknow_error));
                    }
                }
            }
        }
    }
}
