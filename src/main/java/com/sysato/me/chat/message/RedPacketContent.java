/*
 * Body for a red packet. It is built from a RedPacket object when sending, or from server JSON
 * parsed as RedPacketInfo when receiving. Parse failures are printed and leave redPacket null,
 * which hasContent treats as no content. toJson serializes the packet's RedPacketInfo and returns
 * null when either is missing. The display text puts the blessing into a string resource, using ""
 * when it is absent.
 */
package com.sysato.me.chat.message;

import android.content.Context;

import cn.intracircle.cnt.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sysato.me.model.response.RedPacketInfo;
import com.sysato.me.wallet.RedPacket;

import java.io.Serializable;

public class RedPacketContent implements MessageContent, Serializable {
    private static final long serialVersionUID = 8419847494266053101L;

    private RedPacket redPacket;

    public RedPacketContent(RedPacket bonus) {
        // The object constructor rejects null outright, unlike the JSON path, which can leave the
        // packet null.
        if (bonus == null) {
            throw new NullPointerException("Redpacket is null");
        }

        redPacket = bonus;
    }

    public RedPacketContent(String jsonStr) {
        if (jsonStr == null) {
            throw new NullPointerException("Json string is null");
        }

        try {
            Gson gson = new Gson();
            RedPacketInfo response = gson.fromJson(jsonStr, RedPacketInfo.class);

            if (response != null) {
                redPacket = new RedPacket(response);
            }

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

    }

    public RedPacket getRedPacket() {
        return redPacket;
    }
    
    public String toJson() {
        
        if(redPacket != null  && redPacket.getInfo() !=null) {
            Gson gson = new Gson();
            return gson.toJson(redPacket.getInfo());
        }
        return null;
    }

    @Override
    public String getDisplayText(Context cotnext, boolean me) {
        String bless = null ;
        if (redPacket !=null){
            bless = redPacket.getBlessing();
        }
        if (bless == null) {
            bless = "";
        }
        return String.format(cotnext.getString(R.string.msg_thread_red_packet), bless);
    }

}
