/*
 * Shows the wallet's trade orders in a list grouped under sticky month headers, loading pages from
 * the shared WalletManager as the user scrolls. Loads are started through requestTransactions,
 * which asks the manager for orders; the result arrives as a message to TransactionHandler, which
 * clears the loading flag and copies the manager's current orders into the list that the adapter
 * shares. The loading flag keeps scroll events from starting a second load while one is pending,
 * and needRefresh makes the first resume after creation load from the start. Tapping a row opens
 * the detail screen with that record, while bus events only redraw rows.
 */
package com.sysato.me.ui.activity.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.wallet.IntValue;
import com.sysato.me.wallet.TradeOrder;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.ToastUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class WalletTranscationHistoryActivity extends WZActivity implements AdapterView.OnItemClickListener {

    /**
     * True from requestTransactions until the handler receives either result message; while it is
     * set, further load requests are dropped.
     */
    private boolean           loading;
    /**
     * Set when the list is rebuilt in clearLoadingState and consumed by the next onResume, which
     * then loads from the start.
     */
    private boolean           needRefresh;

    private WalletManager     walletManager;
    private TransactionHandler walletHandler;

    private StickyListHeadersListView listView;
    private TransactionAdapter adapter;
    /**
     * Same list object the adapter reads; appendTransactions mutates it in place and then notifies
     * the adapter, so replacing it would also require rebuilding the adapter.
     */
    private List<TransactionInfo>   transactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wallet_transactions_history);

        // The handler is registered with the manager here and removed in onDestroy, so load
        // results reach this screen only while it exists.
        this.walletManager = WalletManager.getInstance();
        this.walletHandler = new TransactionHandler();
        this.walletManager.addListener(walletHandler);

        EventBus.getDefault().register(this);

        // clearLoadingState must run before initViews, because initViews hands the adapter created
        // there to the list view.
        this.clearLoadingState();
        this.initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needRefresh) {
            needRefresh = false;
            // Passing true asks the manager to load from the beginning and makes
            // appendTransactions drop the old rows when the result arrives.
            this.requestTransactions(true);
        }
    }

    @Override
    protected void onDestroy() {
        this.walletManager.removeListener(this.walletHandler);

        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Delivered on the main thread by EventBus. It only redraws rows, so getView re-reads each
     * trade's alert flag from the manager without reloading.
     */
    public void onEventMainThread(IntValue event) {
        adapter.notifyDataSetChanged();
    }

    private void clearLoadingState() {
        this.transactions = new ArrayList<TransactionInfo>();
        this.adapter = new TransactionAdapter(this, transactions);

        this.needRefresh = true;
        this.loading = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemId returns the position for valid rows, so id indexes transactions directly; the
        // range check skips any id outside the list.
        if (id >= 0 && id < transactions.size()) {
            TransactionInfo trade = transactions.get((int) id);

            Intent intent = new Intent(this, WalletTranscationDetailActivity.class);
            intent.putExtra("trade_info", trade);
            startActivity(intent);
        }
    }

    private void initViews() {
        NavBarView nbv = (NavBarView) this.findViewById(R.id.nbv_wallet_history);
        nbv.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.listView = (StickyListHeadersListView) this.findViewById(R.id.slhlv_wallet_history_list);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item is visible. For example, 20 rows with firstVisibleItem
                // 12 and 8 visible gives 20 >= 20. The callback repeats on every scroll event, and
                // the loading flag in requestTransactions absorbs the repeats. The count check
                // keeps an empty list from triggering paging.
                if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    // Paging stops once the manager reports no further trade cursor.
                    if (walletManager.hasTradeCursor()) {
                        requestTransactions(false);
                    }
                }
            }
        });
    }

    /**
     * A request is dropped if one is already in flight; the matching dismissLoading and flag reset
     * happen in TransactionHandler.
     */
    private void requestTransactions(boolean isRefresh) {
        if (!loading) {
            this.loading = true;
            this.showLoading();

            this.walletManager.loadTradeOrders(isRefresh);
        }
    }

    /**
     * Called from the handler after a load. It appends whatever the manager's getTradeOrders
     * returns after the existing rows; a refresh clears the existing rows first.
     */
    private void appendTransactions(boolean isRefresh) {
        if (isRefresh) {
            transactions.clear();
        }

        List<TradeOrder> orders = walletManager.getTradeOrders();
        if (!orders.isEmpty()) {
            this.transactions.addAll(orders);
        }

        // The adapter is notified even when nothing was added, so a refresh that returned no
        // orders still empties the visible list.
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Rows and headers both read the shared items list; the sticky-header list shows one header
     * above each run of consecutive rows that share a getHeaderId.
     */
    private class TransactionAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private Context       context;
        private List<TransactionInfo> items;

        public TransactionAdapter(Context context, List<TransactionInfo> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id that onItemClick uses as an index; out-of-range
            // positions map to 0.
            return position >= 0 && position < items.size() ? position : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row is inflated once and its child views are cached in a ViewHolder tag;
            // recycled views reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.layout_wallet_history_item_view, null);
                convertView.setTag(holder);

                holder.icon = (ImageView) convertView.findViewById(R.id.iv_wallet_history_item_icon);
                holder.desc = (TextView) convertView.findViewById(R.id.tv_wallet_history_item_desc);
                holder.timestamp = (TextView) convertView.findViewById(R.id.tv_wallet_history_item_timestamp);
                holder.amount = (TextView) convertView.findViewById(R.id.tv_wallet_history_item_amount);
                holder.status = (TextView) convertView.findViewById(R.id.tv_wallet_history_item_status);
                holder.statusAlert = (ImageView) convertView.findViewById(R.id.iv_wallet_history_item_status_alert);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String desc = null;
            String amount = null;
            String statusText = null;
            // These defaults apply when the position is out of range: the default icon, empty
            // texts and no alert.
            int icon = R.drawable.wallet_record_icon;
            String timestamp = null;
            boolean hasAlert = false;

            if (position >= 0 && position < items.size()) {
                TransactionInfo orderRecord = items.get(position);
                // getType is used directly as a drawable resource id.
                icon = orderRecord.getType();
                desc = orderRecord.getName();
                timestamp = orderRecord.getDisplayTitle(context);
                amount = orderRecord.formatAmount(context);
                statusText = orderRecord.getStatusText(context);
                
                // The alert icon shows when the manager has an event for this trade number;
                // IntValue bus events trigger a redraw, so the flag is re-read.
                hasAlert = walletManager.hasEvent(orderRecord.getTradeNo());
            }

            holder.icon.setImageResource(icon);
            holder.desc.setText(desc);
            holder.timestamp.setText(timestamp);
            holder.amount.setText(amount);
            holder.status.setText(statusText);
            holder.statusAlert.setVisibility(hasAlert ? View.VISIBLE : View.GONE);
            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            TextView headerView;
            if (convertView == null) {
                headerView = (TextView) LayoutInflater.from(context).inflate(R.layout.sticky_header_text_view, null);
            } else {
                headerView = (TextView) convertView;
            }

            // Headers use the same year and month comparison as getHeaderId. The current month
            // gets a fixed label, other months of this year use the month format, and older
            // records use the year format. A record without a create time gets a null title.
            Date now = new Date();
            Date time = items.get(position).getCreateTime();

            String sectionTitle = null;
            if (time != null) {
                int nowYear = DateUtils.getYear(now);
                int timeYear = DateUtils.getYear(time);

                int nowMonth = DateUtils.getMonth(now);
                int timeMonth = DateUtils.getMonth(time);

                if (nowYear == timeYear && nowMonth == timeMonth) {
                    sectionTitle = context.getString(R.string.wallet_balance_transactions_current_month);
                } else if (nowYear == timeYear) {
                    sectionTitle = DateUtils
                            .formatDate(time, context.getString(R.string.wallet_balance_transactions_time_month_format));
                } else {
                    sectionTitle = DateUtils.formatDate(time, context
                            .getString(R.string.wallet_balance_transactions_time_year_format));
                }
            }

            headerView.setText(sectionTitle);
            return headerView;
        }

        // Groups records by how many months they lie back from the current month
        @Override
        public long getHeaderId(int position) {
            Date now = new Date();
            Date time = items.get(position).getCreateTime();

            if (time != null) {
                int nowYear = DateUtils.getYear(now);
                int timeYear = DateUtils.getYear(time);

                if (nowYear == timeYear) {
                    int nowMonth = DateUtils.getMonth(now);
                    int timeMonth = DateUtils.getMonth(time);
                    // Within the same year the id is the plain month difference. For example,
                    // month 7 against month 4 gives 3, and the current month gives 0.
                    return nowMonth - timeMonth;
                } else {
                    // Across years, the id is the months remaining back to the record's month plus
                    // 12 for each full year between. For example, now month 3 and a record from
                    // month 11 one year back: tail 3+12-11 = 4, head 12*(1-1) = 0, so the id is 4;
                    // two years back adds 12, giving 16.
                    int tailOffset = DateUtils.getMonth(now) + 12 - DateUtils.getMonth(time);
                    int headOffset = 12 * (nowYear - timeYear - 1);
                    return headOffset + tailOffset;
                }
            } else {
                // Records without a create time share id -1, so they fall under one header with a
                // null title.
                return -1;
            }
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView  desc;
            public TextView  timestamp;
            public TextView  amount;
            public TextView  status;
            public ImageView statusAlert;
        }
    }

    /**
     * Built in onCreate, so it handles the manager's messages on the main thread; both cases first
     * end the loading state.
     */
    private class TransactionHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 1000030:
                dismissLoading();
                loading = false;

                // Without a Bundle the loading state is still cleared, but no rows change.
                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    boolean isRefresh = bundle.getBoolean("is_refresh", false);
                    appendTransactions(isRefresh);
                }

                break;

            case 1000031:
                dismissLoading();
                loading = false;

                if (msg.obj instanceof Bundle) {
                    Bundle bundle = (Bundle) msg.obj;
                    boolean isRefresh = bundle.getBoolean("is_refresh", false);
                    // error_code defaults to -1 when the Bundle lacks it.
                    int     errorCode = bundle.getInt("error_code", -1);

                    // The error toast appears only for refreshes. A failed page load during
                    // scrolling is silent, and a later scroll to the end can request it again
                    // while the manager still reports a cursor.
                    if (isRefresh) {
                        ToastUtils.showToast(new PaymentErrorInfo(errorCode,
                                WalletTranscationHistoryActivity.this).getErrorMessage(R.string.alert_error_info_client_4xx_error));
                    }
                }

                break;
            }
        }
    }
}
