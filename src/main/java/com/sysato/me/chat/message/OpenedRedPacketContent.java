/*
 * Body for an opened red-packet event, parsed from server JSON into a RedPacketWrapper with Gson.
 * Malformed JSON is printed and leaves the wrapper null instead of throwing. getSplitRedPacket
 * builds a new OpenedRedPacket from the wrapper's tinyPacket on each call. The display text places
 * that packet's sender name into a string resource.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.wallet.OpenedRedPacket;

import java.io.Serializable;

public class OpenedRedPacketContent implements MessageContent, Serializable {
    private static final long serialVersionUID = 8419847494266053101L;

    private RedPacketWrapper  openInfo;

    public OpenedRedPacketContent(String jsonStr) {
        // Only a null string throws. A parse failure still yields an object, and its
        // getSplitRedPacket returns null, which hasContent treats as no content.
        if (jsonStr == null) {
            throw new NullPointerException("Json string is null");
        }

        try {
            Gson gson = new Gson();
            openInfo = gson.fromJson(jsonStr, RedPacketWrapper.class);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

    }

    public OpenedRedPacket getSplitRedPacket() {
        return openInfo == null || openInfo.tinyPacket == null ? null :
            new OpenedRedPacket(openInfo.tinyPacket);
    }
    
    public String toJson() {
        Gson gson = new Gson();

        return gson.toJson(openInfo);
    }

    @Override
    public String getDisplayText(Context context, boolean me) {
        String senderName = null ;
        if (getSplitRedPacket() !=null){
            senderName = getSplitRedPacket().getSenderName();
        }
        // Falls back to an empty name when no packet was parsed or the packet has no sender name.
        if (senderName == null) {
            senderName = "";
        }
        return String.format(context.getString(R.string.bonus_msg_bonus_opend_by_other), senderName);

    }

}
