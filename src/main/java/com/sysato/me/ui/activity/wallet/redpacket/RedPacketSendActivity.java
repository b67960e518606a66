/*
 * Hub screen for red packets with four buttons: send a normal packet, send a split packet, view
 * received packets and view sent packets. Callers enter through launch, which stores the
 * SendSource in the send_source extra; onCreate never reads that extra. Each button starts its
 * target screen without asking for a result, and this screen stays in the back stack underneath.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.WZActivity;
import com.sysato.me.ui.view.NavBarView;

/**
 * 发红包入口: 选择普通红包或拼手气红包, 以及收到的和发出的红包记录.
 */
public class RedPacketSendActivity extends WZActivity implements View.OnClickListener {

    /** 从哪里进入发红包 */
    public enum SendSource {
        /**
         * This is the only value, and launch accepts it for the send_source extra.
         */
        CREATE
    }

    /**
     * The enum is passed as a Serializable extra under send_source, and the target starts from
     * whatever Context is given.
     */
    public static void launch(SendSource source, Context context) {
        Intent intent = new Intent(context, RedPacketSendActivity.class);
        intent.putExtra("send_source", source);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_packet_send);

        NavBarView navBar = (NavBarView) findViewById(R.id.nbv_red_packet_send_nav_bar);
        navBar.setTitle(R.string.red_packet_send_title);
        navBar.setBackBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.tv_red_packet_send_normal_btn).setOnClickListener(this);
        findViewById(R.id.tv_red_packet_send_split_btn).setOnClickListener(this);
        findViewById(R.id.tv_red_packet_send_received_btn).setOnClickListener(this);
        findViewById(R.id.tv_red_packet_send_sent_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Unknown ids fall through to default and do nothing, so a new button needs its own case
        // here.
        switch (view.getId()) {
            case R.id.tv_red_packet_send_normal_btn:
                startActivity(new Intent(this, NormalRedPacketSendActivity.class));
                break;
            case R.id.tv_red_packet_send_split_btn:
                startActivity(new Intent(this, SplitRedPacketSendActivity.class));
                break;
            case R.id.tv_red_packet_send_received_btn:
                startActivity(new Intent(this, ReceivedRedPacketActivity.class));
                break;
            case R.id.tv_red_packet_send_sent_btn:
                startActivity(new Intent(this, SentRedPacketActivity.class));
                break;
            default:
                break;
        }
    }
}
