/*
 * Shows who opened one split red packet: a header with the packet's sender, message and the
 * owner's amount, followed by a paged list of openers. The packet record comes from the launching
 * intent, or from saved state after recreation, and the activity finishes at once if neither has
 * one. requestHistory asks the shared WalletManager for a page keyed by the packet's getBlessing
 * value and the current cursor. OpenHistoryHandler accepts only replies carrying that same key,
 * then appends the items and stores the next cursor. A null cursor ends the scrolling-driven
 * paging.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SplitRedPacketOpenHistoryActivity extends WZActivity {

    /**
     * 顶部的个人信息
     */
    private UserAvatarView ownerAvatar;
    /**
     * Like ownerAvatar, these header views are found in the inflated list header rather than the
     * activity layout.
     */
    private TextView       senderNameView;
    private TextView       timestampView;
    private TextView       ownerAmountView;
    private TextView       othersView;

    /**
     * 列表项
     */
    private ListView                historyListView;
    /**
     * Backs historyAdapter directly and also drives whether othersView is shown.
     */
    private List<RedPacketItem> openedList;
    private RedPacketItemAdapter historyAdapter;

    /** 红包信息 */
    private RedPacketRecord redPacket;

    private WalletManager     redPacketManager;
    private OpenHistoryHandler eventHandler;
    private boolean            firstLoad;
    /**
     * The cursor sent with each page request. It starts null for the first page, is replaced by
     * each loaded list's title field, and a null value stops further scroll-triggered loads.
     */
    private String             nextCursor;
    /**
     * Prevents overlapping requests while onScroll keeps firing at the list end; it is left at its
     * default false until the first request.
     */
    private boolean            historyLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bonus_split_history);

        eventHandler = new OpenHistoryHandler();
        redPacketManager = WalletManager.getInstance();
        // Registered before the finish check below, so even an activity that finishes immediately
        // stays registered until onDestroy removes the listener.
        redPacketManager.addListener(eventHandler);

        if (null != savedInstanceState) {
            // Saved state takes precedence over the intent so a recreated activity keeps the
            // record stored by onSaveInstanceState.
            redPacket = (RedPacketRecord) savedInstanceState.getSerializable("opend_red_packet_into");
        } else {
            redPacket = (RedPacketRecord) getIntent().getSerializableExtra("opend_red_packet_into");
        }
        if (null == redPacket) {
            this.finish();
        } else {
            // clearLoadingState must run before initViews, which attaches historyAdapter and reads
            // openedList in refreshHeader.
            clearLoadingState();
            initViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstLoad) {
            firstLoad = false;
            // The refresh argument is not sent to the manager; whether a reply replaces or appends
            // the list is decided by the is_refresh flag in the reply Bundle.
            requestHistory(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("opend_red_packet_into", redPacket);
    }

    @Override
    protected void onDestroy() {
        redPacketManager.removeListener(eventHandler);

        super.onDestroy();
    }

    private void clearLoadingState() {
        firstLoad = true;
        openedList = new ArrayList<RedPacketItem>();
        historyAdapter = new RedPacketItemAdapter(this, openedList);
    }

    private void initViews() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_bonus_split_history_header_view, null);
        ownerAvatar = (UserAvatarView) headerView.findViewById(R.id.uav_bonus_split_history_header_view_owner);
        senderNameView = (TextView) headerView.findViewById(R.id.tv_bonus_split_history_header_view_user_name);
        timestampView = (TextView) headerView.findViewById(R.id.tv_bonus_split_history_header_view_timestamp);
        ownerAmountView = (TextView) headerView.findViewById(R.id.tv_bonus_split_history_header_view_owner_amount);
        othersView = (TextView) headerView.findViewById(R.id.tv_bonus_split_history_header_view_others);

        NavBarView navBarView = (NavBarView) findViewById(R.id.nbv_bonus_split_history);
        navBarView.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        historyListView = (ListView) findViewById(R.id.lv_bonus_split_history_list);
        // The header is added before setAdapter, which ListView required on older Android
        // versions.
        historyListView.addHeaderView(headerView);
        historyListView.setAdapter(historyAdapter);
        historyListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚动到最后一项
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Paging continues only while the last reply gave a cursor; with, say, 20 rows
                    // showing and first visible 12 plus 8 visible, 12 + 8 >= 20 triggers the
                    // request.
                    if (nextCursor != null) {
                        requestHistory(false);
                    }
                }
            }
        });

        refreshHeader();
    }

    private void refreshHeader() {
        ownerAvatar.setUserInfo(redPacket.getSender());
        senderNameView.setText(redPacket.getSenderName());
        timestampView.setText(redPacket.getMessage());
        RedPacketItem owner = redPacket.getItem();
        // A record with no owner item shows an amount of 0 rather than failing.
        double amount = owner != null ? owner.getAmountYuan() : 0;
        ownerAmountView.setText(String.format(getString(R.string.balance_format), amount));
        // On first draw openedList is empty, so the others label stays hidden until a page with
        // items arrives.
        othersView.setVisibility(openedList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    private void requestHistory(boolean refresh) {
        if (historyLoading) {
            return;
        }
        historyLoading = true;
        showLoading();
        redPacketManager.loadSplitPacketOpenList(redPacket.getBlessing(), nextCursor);
    }

    private void onHistoryLoaded(RedPacketItemList list, boolean refresh) {
        // A null list, such as a reply without the serialized list, changes nothing, including the
        // cursor.
        if (list != null) {
            if (refresh) {
                openedList.clear();
            }
            // The cursor is replaced even when the page has no items, so a null title ends paging.
            nextCursor = list.title;
            if (list.items != null && !list.items.isEmpty()) {
            	openedList.addAll(list.items);
            }
            // Recomputed after every load so the label appears once any opener is listed and hides
            // after a refresh that returns none.
            othersView.setVisibility(openedList.size() > 0 ? View.VISIBLE : View.GONE);
            historyAdapter.notifyDataSetChanged();
        }
    }

    private class OpenHistoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000032: { // open list loaded
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        String packetNo = bundle.getString("opend_packet_no");
                        // The manager is shared by every registered listener, so replies for other
                        // packets are ignored here and leave historyLoading untouched.
                        if (packetNo != null && packetNo.equals(redPacket.getBlessing())) {
                            historyLoading = false;
                            dismissLoading();
                            // The list is applied only when isActivityRegistered() returns true;
                            // the loading flag and indicator are cleared before this check either
                            // way.
                            if (isActivityRegistered()) {
                                RedPacketItemList list = (RedPacketItemList) bundle
                                        .getSerializable("split_packet_open_list_info");
                                onHistoryLoaded(list, bundle.getBoolean("is_refresh", false));
                            }
                        }
                    }
                    break;
                }
                case 1000033: { // open list failed
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        String packetNo = bundle.getString("opend_packet_no");
                        if (packetNo != null && packetNo.equals(redPacket.getBlessing())) {
                            historyLoading = false;
                            dismissLoading();
                            if (isActivityRegistered()) {
                                // The error code defaults to -1 when absent; PaymentErrorInfo
                                // turns it into a message, using the client 4xx text as the
                                // fallback.
                                int errorCode = bundle.getInt("error_code", -1);
                                PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode,
                                        SplitRedPacketOpenHistoryActivity.this);
                                ToastUtils.showToast(errorInfo
                                        .getErrorMessage(R.string.alert_error_info_client_4xx_error));
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
