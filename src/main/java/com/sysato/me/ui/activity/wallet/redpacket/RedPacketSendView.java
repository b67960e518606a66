/*
 * Pop-up shown after a red packet is paid for, displaying its type, amount and blessing with a
 * send button and a close button. show stores the packet and listener before the fragment appears
 * so onCreateContent can bind them. Both buttons only report the packet to SendViewListener;
 * onClick never dismisses the panel or sends anything itself.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.intracircle.cnt.R;

import com.sysato.me.ui.base.PopFragment;

/**
 * 红包支付成功后的面板: 发给好友, 或关闭 (把红包交回发送界面).
 */
public class RedPacketSendView extends PopFragment implements View.OnClickListener {

    public interface SendViewListener {
        public void onSendClicked(RedPacketBase redPacket);

        public void onCloseClicked(RedPacketBase redPacket);
    }

    private RedPacketBase redPacket;
    private SendViewListener listener;

    /**
     * The packet and listener must be set here before show(manager), because the content is built
     * from them.
     */
    public void show(FragmentManager manager, RedPacketBase redPacket, SendViewListener listener) {
        this.redPacket = redPacket;
        this.listener = listener;
        show(manager);
    }

    @Override
    protected View onCreateContent() {
        // Cleared on every content build, whatever value PopFragment held before.
        cancelable = false;
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_red_packet_send_view, null);
        // A null packet keeps the layout's default texts, but both buttons are still wired.
        if (redPacket != null) {
            ((TextView) contentView.findViewById(R.id.tv_red_packet_send_view_type)).setText(redPacket.getTypeName(getActivity()));
            ((TextView) contentView.findViewById(R.id.tv_red_packet_send_view_amount)).setText(
                    String.format(getString(R.string.balance_format), redPacket.getAmountYuan()));
            ((TextView) contentView.findViewById(R.id.tv_red_packet_send_view_blessing)).setText(redPacket.getBlessing());
        }
        contentView.findViewById(R.id.tv_red_packet_send_view_send_btn).setOnClickListener(this);
        contentView.findViewById(R.id.tv_red_packet_send_view_close_btn).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View view) {
        // Without a listener, clicks do nothing.
        if (listener == null) {
            return;
        }
        if (view.getId() == R.id.tv_red_packet_send_view_send_btn) {
            listener.onSendClicked(redPacket);
        } else if (view.getId() == R.id.tv_red_packet_send_view_close_btn) {
            listener.onCloseClicked(redPacket);
        }
    }
}
