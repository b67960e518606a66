/*
 * Shows one red packet, passed in the bonus_info extra, with its sender, blessing, amount, summary
 * and the list of who opened it. WalletManager answers asynchronously to DetailHandler, which
 * onCreate registers and onDestroy removes. The open-list reply fills records, and RecordAdapter
 * draws them. For a received packet not yet opened, the open button calls openRedPacket. On
 * success the handler hides the button, shows the user's share and reloads the wallet and the open
 * list; on failure it enables the button again and shows a toast.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.activity.common2.PaymentErrorInfo;
import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.ui.view.UserAvatarView;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.wallet.RedPacket;
import com.sysato.me.wallet.WalletManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 红包详情 ("bonus_info"): 发送者, 祝福语, 金额与领取情况, 以及领取记录.
 */
public class RedPacketDetailActivity extends WZActivity {

    /**
     * Holds either a RedPacket or another RedPacketBase; only a RedPacket can be opened here.
     */
    private RedPacketBase redPacket;
    private WalletManager walletManager;
    private DetailHandler handler;
    /**
     * Backs RecordAdapter and is replaced in full on each open-list reply for this packet.
     */
    private List<RedPacketRecord> records = new ArrayList<RedPacketRecord>();
    private RecordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_detail);
        redPacket = (RedPacketBase) getIntent().getSerializableExtra("bonus_info");

        NavBarView navBar = (NavBarView) findViewById(R.id.nbv_red_packet_detail_nav_bar);
        navBar.setTitle(R.string.red_packet_detail_title);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // A missing packet closes the screen before the listener is registered, which is why
        // onDestroy checks walletManager for null.
        if (redPacket == null) {
            finish();
            return;
        }
        ((UserAvatarView) findViewById(R.id.uav_red_packet_detail_sender)).setUserInfo(redPacket.getSender());
        ((TextView) findViewById(R.id.tv_red_packet_detail_sender_name)).setText(redPacket.getSenderName());
        ((TextView) findViewById(R.id.tv_red_packet_detail_blessing)).setText(redPacket.getBlessing());
        ((TextView) findViewById(R.id.tv_red_packet_detail_amount)).setText(
                String.format(getString(R.string.balance_format), redPacket.getAmountYuan()));
        ((TextView) findViewById(R.id.tv_red_packet_detail_info)).setText(
                redPacket.getAmountInfo(this) + "  " + redPacket.getDetailInfo(this));

        ListView listView = (ListView) findViewById(R.id.lv_red_packet_detail_list);
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);

        handler = new DetailHandler();
        walletManager = WalletManager.getInstance();
        walletManager.addListener(handler);
        // a packet someone else sent, not yet opened here: 拆 opens one's share of it
        final View openButton = findViewById(R.id.tv_red_packet_detail_open_btn);
        // The button appears only when the packet is a RedPacket, was not sent by the current user
        // and has no record yet.
        if (redPacket instanceof RedPacket && !redPacket.isSender() && redPacket.getRecord() == null) {
            openButton.setVisibility(View.VISIBLE);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button stays disabled until a reply arrives, so a second tap cannot
                    // start another open. The failure branch enables it again.
                    openButton.setEnabled(false);
                    walletManager.openRedPacket((RedPacket) redPacket, null);
                }
            });
        }
        // the packet number is what getMessage gives
        walletManager.loadPacketOpenList(redPacket.getMessage(), null);
    }

    @Override
    protected void onDestroy() {
        if (walletManager != null) {
            walletManager.removeListener(handler);
        }
        super.onDestroy();
    }

    private class DetailHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Open replies are matched by identity against this packet object, so only a reply
            // carrying this same instance is handled. The amount then switches from the packet
            // total to the user's own record.
            if (msg.what == 1000016 && msg.obj == redPacket) {
                // opened: one's share, and the packet's open list again
                findViewById(R.id.tv_red_packet_detail_open_btn).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_red_packet_detail_amount)).setText(String.format(
                        getString(R.string.balance_format), redPacket.getRecord().getAmountYuan()));
                // The wallet is refreshed because opening changes the balance, and the open list
                // is fetched again to include the new entry.
                walletManager.refreshWallet();
                walletManager.loadPacketOpenList(redPacket.getMessage(), null);
            } else if (msg.what == 1000017 && msg.obj instanceof Bundle
                    && ((Bundle) msg.obj).getSerializable("packet_info") == redPacket) {
                findViewById(R.id.tv_red_packet_detail_open_btn).setEnabled(true);
                ToastUtils.showToast(new PaymentErrorInfo(((Bundle) msg.obj).getInt("error_code"), RedPacketDetailActivity.this)
                        .getErrorMessage(R.string.trade_status_pay_failed));
            } else if (msg.what == 1000018 && msg.obj instanceof Bundle) {
                Bundle bundle = (Bundle) msg.obj;
                // Open-list replies for other packets are dropped by comparing packet_no with
                // getMessage.
                if (!redPacket.getMessage().equals(bundle.getString("packet_no"))) {
                    return;
                }
                RedPacketList list = (RedPacketList) bundle.getSerializable("packet_open_list_info");
                // Clearing and then adding replaces the list. A null list or null items leaves it
                // empty.
                records.clear();
                if (list != null && list.items != null) {
                    records.addAll(list.items);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows reuse the red packet row layout: the title shows the opener's name, the info shows its
     * message and the amount shows its share in yuan.
     */
    private class RecordAdapter extends BaseAdapter {

        private Context context;

        RecordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent. A recycled row is reused and all of its fields are
                // bound again.
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_red_packet_row, null);
            }
            RedPacketRecord record = records.get(position);
            ((TextView) convertView.findViewById(R.id.tv_red_packet_row_title)).setText(record.getSenderName());
            ((TextView) convertView.findViewById(R.id.tv_red_packet_row_info)).setText(record.getMessage());
            ((TextView) convertView.findViewById(R.id.tv_red_packet_row_amount)).setText(
                    String.format(context.getString(R.string.wallet_money_format), record.getAmountYuan()));
            return convertView;
        }
    }
}
