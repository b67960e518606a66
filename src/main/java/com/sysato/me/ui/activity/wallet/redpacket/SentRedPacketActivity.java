/*
 * Lists the red packets the user has sent, page by page, with a running count, and opens
 * RedPacketDetailActivity for a tapped row. Pages are requested through
 * WalletManager.loadRedPackets and arrive on SentHandler: 1000012 carries a page and 1000013 a
 * failure. The handler is registered in onCreate and removed in onDestroy. The loading flag ties
 * the parts together: loadPage sets it, either reply clears it, and the adapter asks for the next
 * page only when it is clear, the cursor shows more pages and the last row is drawn.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;
import com.sysato.me.util.ToastUtils;
import com.sysato.me.wallet.RedPacket;
import com.sysato.me.wallet.WalletManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 发出的红包: 分页列出我发出的红包, 点击查看详情.
 */
public class SentRedPacketActivity extends WZActivity implements AdapterView.OnItemClickListener {

    private WalletManager walletManager;
    private SentHandler handler;
    private List<RedPacket> packets = new ArrayList<RedPacket>();
    private PacketAdapter adapter;
    private TextView countView;
    /**
     * True while a request is out. It stops getView from asking for the same next page again each
     * time the last row redraws.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_sent);

        NavBarView navBar = (NavBarView) findViewById(R.id.nbv_red_packet_sent_nav_bar);
        navBar.setTitle(R.string.red_packet_sent_title);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        countView = (TextView) findViewById(R.id.tv_red_packet_sent_count);
        ListView listView = (ListView) findViewById(R.id.lv_red_packet_sent_list);
        adapter = new PacketAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        handler = new SentHandler();
        walletManager = WalletManager.getInstance();
        walletManager.addListener(handler);
        loadPage(true);
    }

    @Override
    protected void onDestroy() {
        walletManager.removeListener(handler);
        super.onDestroy();
    }

    /**
     * With refresh true the list is requested from the start and the loading dialog is shown; with
     * false the next page is appended without a dialog.
     */
    private void loadPage(boolean refresh) {
        loading = true;
        if (refresh) {
            showLoading();
        }
        walletManager.loadRedPackets(refresh);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, RedPacketDetailActivity.class);
        // The RedPacket is passed as the bonus_info extra, which the detail screen reads back as a
        // RedPacketBase.
        intent.putExtra("bonus_info", packets.get(position));
        startActivity(intent);
    }

    private class SentHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000012: { // 发出的红包列表
                    dismissLoading();
                    loading = false;
                    // The reply bundle says whether it answers a refresh. For example, a first
                    // load with 20 items clears the list and shows a count of 20, and a later
                    // non-refresh page of 20 raises it to 40.
                    boolean refresh = ((Bundle) msg.obj).getBoolean("is_refresh", false);
                    // the manager holds only the last page
                    if (refresh) {
                        packets.clear();
                    }
                    packets.addAll(walletManager.getRedPackets());
                    // The count shows how many packets are loaded, not a server total.
                    countView.setText(String.format(getString(R.string.red_packet_sent_count), packets.size()));
                    adapter.notifyDataSetChanged();
                    break;
                }
                case 1000013:
                    // Failure clears loading, so the next draw of the last row may ask for that
                    // page again if the cursor still shows more.
                    dismissLoading();
                    loading = false;
                    ToastUtils.showToast(R.string.red_packet_load_failed);
                    break;
                default:
                    break;
            }
        }
    }

    private class PacketAdapter extends BaseAdapter {

        private Context context;

        PacketAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return packets.size();
        }

        @Override
        public Object getItem(int position) {
            return packets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_red_packet_row, null);
            }
            RedPacket packet = packets.get(position);
            ((TextView) convertView.findViewById(R.id.tv_red_packet_row_title)).setText(packet.getTypeName(context));
            ((TextView) convertView.findViewById(R.id.tv_red_packet_row_info)).setText(
                    packet.getTitle() + "  " + packet.getDetailInfo(context));
            ((TextView) convertView.findViewById(R.id.tv_red_packet_row_amount)).setText(
                    String.format(context.getString(R.string.wallet_money_format), packet.getAmountYuan()));
            // the next page is asked for when the last row shows
            if (position == packets.size() - 1 && walletManager.hasRedPacketCursor() && !loading) {
                // This runs inside getView, so the request starts while the list is laid out. The
                // loading flag set in loadPage blocks repeats until a reply arrives.
                loadPage(false);
            }
            return convertView;
        }
    }
}
