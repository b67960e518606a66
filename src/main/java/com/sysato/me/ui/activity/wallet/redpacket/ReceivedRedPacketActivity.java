/*
 * Lists the red packets the current user has received, under a header that shows the user's
 * avatar, the received count and the received total. Loading goes through the WalletManager
 * singleton. This screen asks it for records or for one packet's details, and the manager answers
 * with messages to RedPacketHandler, which is registered in onCreate and removed in onDestroy.
 * bonusList is the same list object the adapter reads, so the handler changes it and then calls
 * notifyDataSetChanged to redraw. Records first load on the first onResume, and more load when the
 * list is scrolled to its end while the manager reports a cursor.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.account.AccountManager;
import com.sysato.me.wallet.OpenedRedPacket;
import com.sysato.me.wallet.WalletManager;
import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.activity.wallet.redpacket.RedPacketAmounts.RedPacketType;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceivedRedPacketActivity extends WZActivity implements AdapterView.OnItemClickListener {

    private NavBarView navBar;

    private UserAvatarView avatarView;
    private TextView bonusCountText;
    private TextView bonusAmountText;
    private ListView listView;

    private List<RedPacketRecord> bonusList;
    private RedPacketAdapter adapter;

    /**
     * Starts true so the first onResume loads records. It is cleared before that load, so later
     * resumes only redraw the header.
     */
    private boolean needRefresh;
    /**
     * Set while a record request is in flight and cleared by either the load-success or the
     * load-failure message; it stops the frequent onScroll calls from sending repeated requests.
     */
    private boolean loadingMore;

    private WalletManager bonusManager;
    private RedPacketHandler redPacketHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus_received_list);
        // Created on the main thread, so the Handler is bound to that thread's Looper and the
        // manager's replies are handled there. It is registered before any request is made.
        redPacketHandler = new RedPacketHandler();
        bonusManager = WalletManager.getInstance();
        bonusManager.addListener(redPacketHandler);

        // Must run before initViews, which sets the adapter created here on the list.
        clearLoadingState();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeader();

        if (needRefresh) {
            needRefresh = false;
            loadRecords(true);
        }
    }

    @Override
    protected void onDestroy() {
        bonusManager.removeListener(redPacketHandler);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a header view added, ListView reports id -1 for the header row. For data rows the
        // id comes from the adapter's getItemId, which is the position in bonusList, so this range
        // check skips the header. The reply arrives as message 1000024 or 1000025.
        if (id >= 0 && id < bonusList.size()) {
            RedPacketRecord item = bonusList.get((int) id);
            showLoading();
            bonusManager.queryOpenedPacket(item.getBlessing());
        }
    }

    /**
     * Resets to an empty list and a new adapter over it. The adapter keeps this same list object,
     * so later changes to bonusList show up in it.
     */
    private void clearLoadingState() {
        needRefresh = true;
        bonusList = new ArrayList<>();
        adapter = new RedPacketAdapter(this, bonusList);
    }

    private void initViews() {
        View listHeaderView = LayoutInflater.from(this).inflate(R.layout.layout_bonus_list_header_view, null);
        avatarView = (UserAvatarView) listHeaderView.findViewById(R.id.uav_bonus_list_header_view_user_avatar);
        bonusCountText = (TextView) listHeaderView.findViewById(R.id.tv_bonus_list_header_view_bonus_count);
        bonusAmountText = (TextView) listHeaderView.findViewById(R.id.tv_bonus_list_header_view_bonus_amount);
        navBar = (NavBarView) findViewById(R.id.nbv_bonus_received_list_nav_bar);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceivedRedPacketActivity.this.onBackPressed();
            }
        });
        listView = (ListView) findViewById(R.id.lv_bonus_received_list);
        listView.setOnItemClickListener(this);
        listView.addHeaderView(listHeaderView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // totalItemCount includes the header row. The load starts when the last row is
                // visible and the manager has a cursor for more; loadRecords ignores the call
                // while a load is in flight.
                if (totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount
                        && bonusManager.hasOpenedCursor()) {
                    loadRecords(false);
                }
            }
        });
    }

    private void refreshHeader() {
        avatarView.setUserInfo(AccountManager.getInstance().getCurrentUser());
        bonusCountText.setText(buildCountText());
        bonusAmountText.setText(String.format(getString(R.string.wallet_money_format),
                bonusManager.getReceivedAmountYuan()));
    }

    /**
     * Colors the count inside the formatted sentence. indexOf finds the first occurrence of the
     * digits, so for a count of 3 the span covers the first '3' in the text. If the digits are not
     * found, the text is returned uncolored.
     */
    private SpannableStringBuilder buildCountText() {
        int count = bonusManager.getReceivedCount();
        String text = String.format(getString(R.string.bonus_received_count), count);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ForegroundColorSpan fcspan = new ForegroundColorSpan(getResources().getColor(
                R.color.main_theme_orange_color));
        int start = text.indexOf(String.valueOf(count));
        if (start >= 0) {
            ssb.setSpan(fcspan, start, start + String.valueOf(count).length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * isRefresh comes back in the reply's bundle, where onRecordsLoaded uses it to decide whether
     * to clear the list first.
     */
    private void loadRecords(boolean isRefresh) {
        if (!loadingMore) {
            loadingMore = true;
            showLoading();
            bonusManager.loadOpenedPackets(isRefresh);
        }
    }

    /**
     * A refresh redraws the header and clears the list before appending; otherwise the records are
     * only appended. What getOpenedPackets returns at this moment is added as RedPacketRecord
     * entries.
     */
    private void onRecordsLoaded(boolean isRefresh) {
        if (isRefresh) {
            refreshHeader();
            bonusList.clear();
        }
        List<OpenedRedPacket> list = bonusManager.getOpenedPackets();
        if (!list.isEmpty()) {
            bonusList.addAll(list);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles replies from WalletManager: 1000020 and 1000021 answer loadRecords, and 1000024 and
     * 1000025 answer queryOpenedPacket. Every case dismisses the loading indicator first.
     */
    private class RedPacketHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000020: {
                    dismissLoading();
                    loadingMore = false;
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        boolean isRefresh = bundle.getBoolean("is_refresh", false);
                        onRecordsLoaded(isRefresh);
                    }
                    break;
                }
                case 1000021: {
                    dismissLoading();
                    // Only a failed refresh shows a toast; a failed load after scrolling only
                    // clears the flag. The error code defaults to -1 when the bundle has none.
                    loadingMore = false;
                    if (msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        boolean isRefresh = bundle.getBoolean("is_refresh", false);
                        int errorCode = bundle.getInt("error_code", -1);
                        if (isRefresh) {
                            PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode,
                                    ReceivedRedPacketActivity.this);
                            ToastUtils.showToast(errorInfo.getErrorMessage(
                                    R.string.alert_error_info_client_4xx_error));
                        }
                    }
                    break;
                }
                case 1000024: {
                    dismissLoading();
                    // Detail replies are acted on only when isActivityRegistered returns true.
                    // loadingMore is left alone here, since detail queries never set it.
                    if (isActivityRegistered() && msg.obj instanceof OpenedRedPacket) {
                        OpenedRedPacket record = (OpenedRedPacket) msg.obj;
                        if (record != null) {
                            openDetail(record);
                        }
                    }
                    break;
                }
                case 1000025: {
                    dismissLoading();
                    if (isActivityRegistered() && msg.obj instanceof Bundle) {
                        Bundle bundle = (Bundle) msg.obj;
                        int errorCode = bundle.getInt("error_code", -1);
                        PaymentErrorInfo errorInfo = new PaymentErrorInfo(errorCode,
                                ReceivedRedPacketActivity.this);
                        ToastUtils.showToast(errorInfo.getErrorMessage(
                                R.string.alert_error_info_client_4xx_error));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Opens the detail screen only when the record carries a red packet, passing it as the
     * bonus_info extra.
     */
    private void openDetail(RedPacketRecord record) {
        if (record.getRedPacket() != null) {
            Intent intent = new Intent(this, RedPacketDetailActivity.class);
            intent.putExtra("bonus_info", record.getRedPacket());
            startActivity(intent);
        }
    }

    /**
     * Reads from the same list object as the activity, so the activity's changes show once
     * notifyDataSetChanged is called.
     */
    private class RedPacketAdapter extends BaseAdapter {

        private Context context;
        private List<RedPacketRecord> packets;

        public RedPacketAdapter(Activity context, List<RedPacketRecord> packets) {
            this.context = context;
            this.packets = packets;
        }

        @Override
        public int getCount() {
            return packets.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < packets.size() ? packets.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Returns the position itself, which onItemClick uses as the index into bonusList; -1
            // marks an out-of-range position.
            return position >= 0 && position < packets.size() ? position : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView typeIcon;
            TextView amountText;
            TextView senderInfo;
            TextView receivedInfo;
            TextView timeStamp;
            TextView typeText;
            ViewHolder viewHolder;
            // A new row inflates the layout and caches its child views in a ViewHolder tag; a
            // recycled row reads them back from the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_bonus_received_list_item, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_bonus_received_item_bonus_type_icon);
                viewHolder.amountText = (TextView) convertView.findViewById(R.id.tv_bonus_received_item_bonus_amount);
                viewHolder.senderInfo = (TextView) convertView.findViewById(R.id.tv_bonus_received_item_bonus_sender_info);
                viewHolder.receivedInfo = (TextView) convertView.findViewById(R.id.tv_bonus_received_item_bonus_received_info);
                viewHolder.timeStamp = (TextView) convertView.findViewById(R.id.tv_bonus_received_item_bonus_time_stamp);
                viewHolder.typeText = (TextView) convertView.findViewById(R.id.tv_bonus_received_item_bonus_type);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            typeIcon = viewHolder.typeIcon;
            amountText = viewHolder.amountText;
            senderInfo = viewHolder.senderInfo;
            receivedInfo = viewHolder.receivedInfo;
            timeStamp = viewHolder.timeStamp;
            typeText = viewHolder.typeText;
            int iconRes;
            String amountStr = null;
            String timeStampStr = null;
            RedPacketType type = RedPacketType.NORMAL;
            String senderInfoStr = null;
            String receivedStr = null;
            // For an out-of-range position, the row falls back to the NORMAL icon and title and
            // empty texts.
            if (position >= 0 && position < packets.size()) {
                RedPacketRecord item = packets.get(position);
                type = item.getType();
                timeStampStr = item.getMessage();
                amountStr = String.format(context.getString(R.string.balance_format), item.getAmountYuan());
                senderInfoStr = String.format(context.getString(R.string.bonus_received_from), item.getRedPacketTitle());
                receivedStr = item.getDescription(context);
            }
            // Only NORMAL gets the normal icon; every other type gets the split icon.
            iconRes = type == RedPacketType.NORMAL ? R.drawable.bonus_record_normal_icon
                    : R.drawable.bonus_record_split_icon;

            typeIcon.setImageResource(iconRes);
            amountText.setText(amountStr);
            senderInfo.setText(senderInfoStr);
            receivedInfo.setText(receivedStr);
            timeStamp.setText(timeStampStr);
            typeText.setText(type.getTitleRes());

            return convertView;
        }

        private class ViewHolder {
            ImageView typeIcon;
            TextView amountText;
            TextView senderInfo;
            TextView receivedInfo;
            TextView timeStamp;
            TextView typeText;
        }
    }
}
