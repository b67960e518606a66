/*
 * Wraps a RedPacketRecord as a ShareObject. The title fills a string resource with the record's
 * sender name, the content and icon are fixed resources, no image URL is given, and the record
 * itself is returned as the share data.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.sysato.me.model.vo.ShareObject;

public class RedPacketShareObject extends ShareObject {
    private static final long serialVersionUID = -339564788721852495L;

    private RedPacketRecord redPacket;

    public RedPacketShareObject(RedPacketRecord packet) {
        this.redPacket = packet;
    }

    @Override
    public String getTitle(Context context, int type) {
        // The type argument is ignored here and in getContent.
        return String.format(context.getString(R.string.red_packet_share_title), redPacket.getSenderName());
    }

    @Override
    public String getContent(Context context, int type) {
        return context.getString(R.string.red_packet_share_content);
    }

    @Override
    public String getImageIconUrl() {
        return null;
    }

    @Override
    public Object getShareData() {
        return redPacket;
    }

    @Override
    public int getImageRes() {
        return R.drawable.bonus_share_icon;
    }
}
