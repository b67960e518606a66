/*
 * Serializable holder whose one field Gson maps from the JSON key tiny_packet; the explicit
 * no-argument constructor lets it be created empty.
 */
package com.sysato.me.chat.message;

import com.google.gson.annotations.SerializedName;
import com.sysato.me.model.response.RedPacketOpendInfo;

import java.io.Serializable;

public class RedPacketWrapper implements Serializable {

    private static final long serialVersionUID = -6539160253259751440L;

    public RedPacketWrapper() {
        super();
    }

    @SerializedName("tiny_packet")
    public RedPacketOpendInfo tinyPacket;
}
