/*
 * Shows the current user's history of split red packets as a paged list, with a header giving the
 * total count and amount taken from WalletManager. Loading is asynchronous: requestBonusList asks
 * the shared WalletManager to load a page, and the manager answers through BonusListHandler, which
 * either merges the result into bonusList or shows an error toast. The first page is requested on
 * the first onResume, and later pages are requested when the list is scrolled to its end while the
 * manager reports a further cursor. Tapping a row asks the manager for that packet's opened
 * details, and the reply opens RedPacketDetailActivity.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.wallet.OpenedRedPacket;
import com.sysato.me.wallet.SplitOpenedRedPacket;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SplitRedPacketListActivity extends WZActivity implements AdapterView.OnItemClickListener {

    /**
     * 红包记录表
     */
    private ListView        bonusListView;
    /**
     * Header views live in the inflated list header, not in the activity layout, so they are
     * looked up on headerView in initViews.
     */
    private UserAvatarView  headerAvatar;
    private TextView        bonusCountView;
    private TextView        bonusAmountView;
    /**
     * Backs bonusAdapter directly: it is cleared and appended in place, followed by
     * notifyDataSetChanged, so the adapter keeps the same list instance.
     */
    private List<RedPacketItem> bonusList;
    private RedPacketItemAdapter bonusAdapter;
    
    /**
     * 通用数据
     */
    private WalletManager       redPacketManager;
    private BonusListHandler    eventHandler;
    /**
     * Set true in initFields and cleared on the first onResume, so the automatic first-page load
     * happens once per activity instance.
     */
    private boolean             firstLoad;
    /**
     * Guards against duplicate page requests while one is in flight, since onScroll keeps firing
     * at the list end. The handler clears it on either the loaded or the failed message.
     */
    private boolean             loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bonus_split_open_history);

        // Created with the no-argument Handler constructor while on the main thread in onCreate,
        // so the manager's messages are handled on the UI thread and may touch views.
        eventHandler = new BonusListHandler();
        redPacketManager = WalletManager.getInstance();
        // The listener stays registered until onDestroy; without the matching removeListener the
        // manager would keep this activity reachable after it is destroyed.
        redPacketManager.addListener(eventHandler);

        // initFields must run before initViews because initViews hands bonusAdapter to the
        // ListView.
        initFields();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // The header is redrawn on every resume so the count and amount follow the manager's
        // latest totals even when no page is reloaded.
        refreshHeader();
        
        if (firstLoad) {
            firstLoad = false;
            requestBonusList(true);
        }
    }

    @Override
    protected void onDestroy() {
        redPacketManager.removeListener(eventHandler);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The id is checked against bonusList before it is used as an index, so a row whose id
        // falls outside the list, such as the header, whose id ListView's header wrapper reports
        // as -1, is ignored.
        if (id >= 0 && id < bonusList.size()) {
            RedPacketRecord bonusInfo = bonusList.get((int) id).getRecord();
            if (bonusInfo != null) { // 查看红包详情
                showLoading();
                // The result arrives later as a handler message; the loading indicator shown here
                // is dismissed there on success or failure.
                redPacketManager.queryOpenedPacket(bonusInfo.getBlessing());
            }
        }
    }

    private void initFields() {
        firstLoad = true;
        loading = false;
        bonusList = new ArrayList<RedPacketItem>();
        bonusAdapter = new RedPacketItemAdapter(this, bonusList, true);
    }

    private void initViews() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_bonus_list_header_view, null);
        headerAvatar = (UserAvatarView) headerView.findViewById(R.id.uav_bonus_list_header_view_user_avatar);
        bonusCountView = (TextView) headerView.findViewById(R.id.tv_bonus_list_header_view_bonus_count);
        bonusAmountView = (TextView) headerView.findViewById(R.id.tv_bonus_list_header_view_bonus_amount);
        
        NavBarView navBarView = (NavBarView) findViewById(R.id.nbv_bonus_split_open_history_nav_bar);
        navBarView.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        bonusListView = (ListView) findViewById(R.id.lv_bonus_split_open_history_list);
        bonusListView.setOnItemClickListener(this);
        // The header is added before setAdapter, which ListView required on older Android
        // versions.
        bonusListView.addHeaderView(headerView);
        bonusListView.setAdapter(bonusAdapter);
        bonusListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 滚动到最后一项
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // Example: with 11 rows counting the header, first visible 5 and 6 visible, 5
                    // + 6 >= 11, so the end is reached. A further page is asked for only while the
                    // manager reports a cursor, and requestBonusList drops the call while a load
                    // is running.
                    if (redPacketManager.hasSplitCursor()) {
                        requestBonusList(false);
                    }
                }
            }
        });
    }
    
    private void refreshHeader() {
        headerAvatar.setUserInfo(AccountManager.getInstance().getCurrentUser());
        bonusCountView.setText(buildBonusCountText());
        // The amount is formatted through the wallet_money_format string resource using the
        // manager's yuan value.
        bonusAmountView.setText(String.format(getString(R.string.wallet_money_format), redPacketManager.getSplitAmountYuan()));
    }

    private SpannableStringBuilder buildBonusCountText() {
        int count = redPacketManager.getSplitCount();
        
        String text = String.format(getString(R.string.bonus_split_open_count), count);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        ForegroundColorSpan span = new  ForegroundColorSpan(getResources().getColor(R.color.main_theme_orange_color));
        // Colours the first occurrence of the count's digits in the formatted text. For example, a
        // count of 12 spans two characters from wherever "12" first appears, and if the digits are
        // not found the text stays uncoloured.
        int index = text.indexOf(String.valueOf(count));
        if (index >= 0) {
            builder.setSpan(span, index, index + String.valueOf(count).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
     
        return builder;
    }

    private void requestBonusList(boolean refresh) {
        // Only one request runs at a time; a call made while loading is dropped rather than
        // queued.
        if (!loading) {
            loading = true;
            showLoading();
            redPacketManager.loadSplitPackets(refresh);
        }
    }

    private void updateBonusList(boolean refresh) {
        // A refresh replaces the list contents and redraws the header, while a non-refresh load
        // appends the manager's split packets after the existing rows.
        if (refresh) {
            refreshHeader();
            bonusList.clear();
        }
        List<SplitOpenedRedPacket> splitList = redPacketManager.getSplitPackets(); 
        if (!splitList.isEmpty()) 
        	bonusList.addAll(splitList);

        // Called even when nothing was added, so a refresh that returned no packets still shows
        // the cleared list.
        bonusAdapter.notifyDataSetChanged();
    }

    private class BonusListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000022: { // split packet list loaded
                    dismissLoading();
                    // Cleared before the Bundle check so a message without a Bundle still unblocks
                    // further page requests.
                    loading = false;
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        // A missing is_refresh key defaults to false, which makes the load append
                        // rather than replace.
                        boolean refresh = bundle.getBoolean("is_refresh", false);
                        updateBonusList(refresh);
                    }
                    break;
                }
                case 1000023: { // split packet list failed
                    dismissLoading();
                    loading = false;
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        boolean refresh = bundle.getBoolean("is_refresh", false);
                        int errorCode = bundle.getInt("error_code", -1);
                        // Only a failed refresh shows a toast; a failed next-page load just ends
                        // the loading state and can be retried by scrolling again.
                        if (refresh) {
                            PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, SplitRedPacketListActivity.this);
                            ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_error_info_client_4xx_error));
                        }
                    }
                    break;
                }
                case 1000024: { // opened packet query done
                    dismissLoading();
                    // The opened packet arrives as the message object itself, not inside a Bundle;
                    // any other object type opens nothing.
                    if (msg.obj instanceof OpenedRedPacket) {
                        OpenedRedPacket packet = (OpenedRedPacket) msg.obj;
                        if (packet != null) {
                            Intent intent = new Intent(SplitRedPacketListActivity.this, RedPacketDetailActivity.class);
                            intent.putExtra("bonus_info", packet.getRedPacket());
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 1000025: { // opened packet query failed
                    dismissLoading();
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        int errorCode = bundle.getInt("error_code", -1);
                        // PaymentErrorInfo maps the error code, defaulting to -1 when absent, to a
                        // message, with the client 4xx text passed as the fallback resource.
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode, SplitRedPacketListActivity.this);
                        ToastUtils.showToast(errorInfo.getErrorMessage(R.string.alert_error_info_client_4xx_error));
                    }
                    break;
                }
            }
        }
    }
}
