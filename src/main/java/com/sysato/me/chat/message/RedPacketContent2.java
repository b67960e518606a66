/*
 * Holds an opened red packet as chat message content. It is built from an OpenedRedPacket or from
 * JSON that Gson parses into RedPacketOpendInfo. It can write that info back to JSON and formats
 * the packet's message into a localized template for display.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.wallet.OpenedRedPacket;
import com.sysato.me.model.response.RedPacketOpendInfo;
import com.sysato.me.util.FieldExclusionStrategy;

import java.io.Serializable;

public class RedPacketContent2 implements MessageContent, Serializable {

    private static final long serialVersionUID = 8419847494266053101L;

    private OpenedRedPacket redPacket;

    public RedPacketContent2(OpenedRedPacket redPacket) {
        // Null is rejected at once, so an object made this way always has a packet.
        if (redPacket == null) {
            throw new NullPointerException("Red packet is null");
        }

        this.redPacket = redPacket;
    }

    public RedPacketContent2(String jsonStr) {
        if (jsonStr == null) {
            throw new NullPointerException("Json string is null");
        }

        // Malformed JSON is only logged. Then redPacket stays null, as it also does when Gson
        // returns null, and the other methods treat that as having no packet.
        try {
            Gson gson = new Gson();
            RedPacketOpendInfo info = gson.fromJson(jsonStr, RedPacketOpendInfo.class);
            if (info != null) {
                this.redPacket = new OpenedRedPacket(info);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public OpenedRedPacket getRedPacket() {
        return redPacket;
    }

    public String toJsonString() {

        String json = null;
        if (redPacket != null && redPacket.getInfo() != null) {

            // The field named "opendInfo" is left out of the output; with no packet or no info the
            // method returns null.
            FieldExclusionStrategy strategy = new FieldExclusionStrategy(new String[]{"opendInfo"});
            Gson gson = new GsonBuilder().setExclusionStrategies(strategy).create();
            json = gson.toJson(redPacket.getInfo());
        }

        return json;
    }

    @Override
    public String getDisplayText(Context context, boolean forSummary) {
        String desc = null;
        if (redPacket != null && redPacket.getRedPacket() != null) {
            desc = redPacket.getRedPacket().getMessage();
        }

        // A missing message becomes "", so the template is filled with an empty string rather than
        // "null".
        if (desc == null) {
            desc = "";
        }

        return String.format(context.getString(R.string.msg_thread_red_packet), desc);
    }
}
